// Line viewing and training: the openings and lines of the user's repertoire (deschideri, variante,
// linii, as the repertoire screens keep them), the training moves and verdicts, and the training
// stats (statistici: {user, IdDeschidere, IdLinie, rezultat "good"/"wrong"}, one record a line, the
// latest result last). Only valid lines of valid openings are listed and trained.
'use strict';

module.exports = function (s) {
	const st = s.store;
	const START = 'rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1';
	const same = (a, b) => String(a) === String(b);
	// a position's placement and side to move: the fields that tell where the line is
	const key = (fen) => String(fen || START).split(' ').slice(0, 2).join(' ');
	// the player whose move it is in a position: "w" or "b"
	const toMove = (k) => k.split(' ')[1];

	// moves, positions and text of a line's PGN, kept by PGN text (an edited line gets a new entry)
	const cache = {};
	function replay(pgn) {
		if (!(pgn in cache)) {
			try {
				const r = s.replay(pgn);
				cache[pgn] = {
					moves: r.moves,
					pos: [key(START)].concat(r.fens.map((f) => key(f.fen))),
					text: r.moves.map((m, i) => (i % 2 ? '' : (i / 2 + 1) + '. ') + m.san).join(' '),
				};
			} catch (e) {
				cache[pgn] = null;
			}
		}
		return cache[pgn];
	}

	const openings = (u) => st.deschideri.filter((d) => same(d.user, u.id) && same(d.valid, '1'));
	const opening = (u, id) => openings(u).find((d) => same(d.IdDeschidere, id));
	const lines = (d) => st.linii
		.filter((l) => same(l.IdDeschidere, d.IdDeschidere) && same(l.valid, '1') && replay(l.Linie))
		.sort((a, b) => a.IdLinie - b.IdLinie);
	// the last full move whose plies get a clickable span in the viewers: they mark plies 0..2n-1 of
	// a white line and 0..2n of a black one
	const nrMutari = (l, culoare) => {
		const plies = replay(l.Linie).moves.length;
		return culoare === 'black' ? Math.floor((plies - 1) / 2) : Math.floor(plies / 2);
	};
	const stats = (u) => st.statistici.filter((r) => same(r.user, u.id));
	// the opening trained last, if it is still listed
	const lastOpening = (u) => {
		const r = stats(u).pop();
		return r && opening(u, r.IdDeschidere) ? Number(r.IdDeschidere) : 0;
	};
	function record(u, l, rezultat) {
		st.statistici = st.statistici.filter((r) => !(same(r.user, u.id) && same(r.IdDeschidere, l.IdDeschidere) &&
			same(r.IdLinie, l.IdLinie)));
		st.statistici.push({ user: u.id, IdDeschidere: Number(l.IdDeschidere), IdLinie: Number(l.IdLinie), rezultat });
	}
	// the line each user trains now (set by the line check and the moves of "all" lines), for Help
	const current = {};

	// Openings to view lines of.
	s.post('java_get_deschideri_fara_all', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		const sel = lastOpening(u);
		return openings(u).map((d) => ({ IdDeschidere: Number(d.IdDeschidere), NumeDeschidere: d.NumeDeschidere,
			Culoare: d.Culoare, DeschidereSelectata: sel }));
	});

	// An opening's lines in order, a heading row (id with "xc4ex") where the variant changes; each
	// line's text is its moves, two spaces, then its comment as a PGN comment.
	s.post('java_get_linii', (p) => {
		const u = s.user(p.client, p.trecere);
		const d = u && opening(u, p.IdDeschidere);
		if (!d) return [];
		const out = [];
		let varianta = '0';
		for (const l of lines(d)) {
			if (!same(l.IdVarianta, varianta) && (!same(l.IdVarianta, 0) || out.length)) {
				const v = st.variante.find((x) => same(x.IdVarianta, l.IdVarianta));
				out.push({ IdLinie: 'xc4ex' + l.IdVarianta, Linie: v ? v.NumeVarianta : 'No variant', NrMaxMutare: 0 });
			}
			varianta = String(l.IdVarianta);
			const comentariu = String(l.Comentariu || '').replace(/[{}]/g, '');
			out.push({ IdLinie: Number(l.IdLinie), Linie: replay(l.Linie).text + '  ' + (comentariu ? '{' + comentariu + '}' : ''),
				NrMaxMutare: nrMutari(l, d.Culoare) });
		}
		return out;
	});

	// Openings to train: "All openings" first, then each opening with lines, its last line number
	// and the line after the one trained last.
	s.post('java_get_deschideri', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		const sel = lastOpening(u);
		const out = [{ IdDeschidere: 0, NumeDeschidere: 'All openings', Culoare: '', FromLine: 1, MaxLines: 9999,
			DeschidereSelectata: sel }];
		for (const d of openings(u)) {
			const ids = lines(d).map((l) => Number(l.IdLinie));
			if (!ids.length) continue;
			const last = stats(u).filter((r) => same(r.IdDeschidere, d.IdDeschidere)).pop();
			const from = last ? ids.find((id) => id > last.IdLinie) || ids[0] : ids[0];
			out.push({ IdDeschidere: Number(d.IdDeschidere), NumeDeschidere: d.NumeDeschidere, Culoare: d.Culoare,
				FromLine: from, MaxLines: ids[ids.length - 1], DeschidereSelectata: sel });
		}
		return out;
	});

	// An opening's variants: the whole opening first, then each variant with lines and their range.
	s.post('java_get_variante', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		const d = opening(u, p.IdDeschidere);
		const ls = d ? lines(d) : [];
		const out = [{ IdVarianta: 0, NumeVarianta: 'All variations', IdLinieMin: 1,
			IdLinieMax: ls.length ? ls[ls.length - 1].IdLinie : 9999 }];
		for (const v of st.variante.filter((x) => d && same(x.IdDeschidere, d.IdDeschidere))) {
			const ids = ls.filter((l) => same(l.IdVarianta, v.IdVarianta)).map((l) => Number(l.IdLinie));
			if (ids.length)
				out.push({ IdVarianta: Number(v.IdVarianta), NumeVarianta: v.NumeVarianta, IdLinieMin: ids[0],
					IdLinieMax: ids[ids.length - 1] });
		}
		return out;
	});

	// Whether line IdLinie is one to train (of the variant, if one is chosen), and the next such line
	// after it, from the first again past the last.
	s.post('java_verif_linie_curenta', (p) => {
		const u = s.user(p.client, p.trecere);
		const d = u && opening(u, p.IdDeschidere);
		if (!d) return [];
		const ids = lines(d).filter((l) => same(p.IdVarianta, 0) || same(l.IdVarianta, p.IdVarianta))
			.map((l) => Number(l.IdLinie));
		if (!ids.length) return [];
		const valid = ids.includes(Number(p.IdLinie));
		if (valid) current[u.id] = { IdDeschidere: d.IdDeschidere, IdLinie: Number(p.IdLinie) };
		return [{ IdLinie: p.IdLinie, valid: valid ? '1' : '0', nextIdLinie: ids.find((id) => id > p.IdLinie) || ids[0] }];
	});

	// the lines a move may belong to: the opening's (or, for all openings, those of the player's
	// colour), of the variant if one is chosen
	function candidates(u, p) {
		const ds = same(p.IdDeschidere, 0) ? openings(u).filter((d) => d.Culoare === p.Culoare)
			: [opening(u, p.IdDeschidere)].filter(Boolean);
		return [].concat(...ds.map(lines)).filter((l) => !p.IdVarianta || same(p.IdVarianta, 0) || same(l.IdVarianta, p.IdVarianta));
	}
	const at = (l, k) => replay(l.Linie).pos.indexOf(k);
	const move = (m) => m.from + '-' + m.to + (m.promotion || '');
	const pick = (a) => a[Math.floor(Math.random() * a.length)];

	// The opponent's answer to the player's move (fenString is the position after it; before the
	// first white move of a black line it is the start position), or the verdict: GOOD when the line
	// ends, WRONG when the position is not the line's. The verdict goes into the stats.
	s.post('mutarea_urmatoare_mobile', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		const c = key(p.fenString);
		const mine = p.Culoare === 'black' ? 'b' : 'w';
		if (toMove(c) === mine) return [];
		let ls = candidates(u, p);
		if (p.tip === 'all') {
			ls = ls.filter((l) => same(l.IdLinie, p.IdLinie));
			if (ls.length) current[u.id] = { IdDeschidere: ls[0].IdDeschidere, IdLinie: Number(p.IdLinie) };
		}
		const found = ls.filter((l) => at(l, c) >= 0);
		if (!found.length) {
			const before = key(p.ultimulFen);
			const l = p.tip === 'all' ? ls[0] : ls.find((x) => at(x, before) >= 0);
			if (l) record(u, l, 'wrong');
			return [{ mutare: 'WRONG !!! PGN: ' + (l ? replay(l.Linie).text : '') }];
		}
		const l = pick(found);
		const r = replay(l.Linie);
		const k = at(l, c);
		const out = k < r.moves.length ? [{ mutare: move(r.moves[k]) }] : [];
		if (k + 1 >= r.moves.length) {
			record(u, l, 'good');
			out.push({ mutare: 'GOOD !!! PGN: ' + r.text });
		}
		return out;
	});

	// The player's right move in the position fenString, from the line being trained if the
	// position is on it, otherwise from any line of the opening through it.
	s.post('mutarea_urmatoare_ajutor_mobile', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		const c = key(p.fenString);
		const cur = current[u.id];
		const ls = candidates(u, p).filter((l) => at(l, c) >= 0);
		const l = ls.find((x) => cur && same(x.IdDeschidere, cur.IdDeschidere) && same(x.IdLinie, cur.IdLinie)) || ls[0];
		if (!l) return [{ mutare: 'WRONG !!! This position is not in your lines' }];
		const r = replay(l.Linie);
		const k = at(l, c);
		return [{ mutare: k < r.moves.length ? move(r.moves[k]) : 'GOOD !!! PGN: ' + r.text }];
	});

	// Training results by opening: each opening's good and wrong counts on every row, a row a line
	// trained (rezultat "1" good, "0" wrong).
	function training(u) {
		const out = [];
		for (const d of openings(u).sort((a, b) => a.IdDeschidere - b.IdDeschidere)) {
			const rows = [];
			for (const r of stats(u).filter((x) => same(x.IdDeschidere, d.IdDeschidere))) {
				const l = lines(d).find((x) => same(x.IdLinie, r.IdLinie));
				if (l) rows.push({ IdDeschidere: Number(d.IdDeschidere), NumeDeschidere: d.NumeDeschidere, IdLinie: Number(l.IdLinie),
					Linie: replay(l.Linie).text, rezultat: r.rezultat === 'good' ? '1' : '0', Culoare: d.Culoare,
					NrMutari: nrMutari(l, d.Culoare) });
			}
			const wrong = rows.filter((x) => x.rezultat === '0').length;
			rows.sort((a, b) => a.IdLinie - b.IdLinie)
				.forEach((x) => out.push(Object.assign(x, { wrong, good: rows.length - wrong })));
		}
		return out;
	}
	s.post('java_get_training_stats', (p) => {
		const u = s.user(p.client, p.trecere);
		return u ? training(u) : [];
	});
	s.post('java_delete_training_stats', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		st.statistici = st.statistici.filter((r) => !same(r.user, u.id));
		return training(u);
	});
	s.post('java_delete_training_stats_single', (p) => {
		const u = s.user(p.client, p.trecere);
		if (!u) return [];
		st.statistici = st.statistici.filter((r) => !(same(r.user, u.id) && same(r.IdDeschidere, p.IdDeschidere)));
		return training(u);
	});
};
