// Opening repertoire: the user's openings (deschideri), their variants (variante) and lines (linii), for
// CreateRepertoireActivity, DeschidereActivity, NewLineActivity and EditLineActivity. A line being entered
// on the board is kept per user (its SAN moves) until it is saved; its PGN text goes into `Linie`.
'use strict';

module.exports = function (s) {
  const st = s.store;
  const temp = {}; // iduser -> SAN moves of the line being entered

  const maxId = (list, key) => list.reduce((m, x) => Math.max(m, Number(x[key]) || 0), 0);
  const deschidere = (u, id) => u && st.deschideri.find((d) => d.user === u.id && String(d.IdDeschidere) === String(id));
  const userById = (id) => st.users.find((u) => String(u.id) === String(id));
  const liniiOf = (id) => st.linii.filter((l) => String(l.IdDeschidere) === String(id))
    .sort((a, b) => a.IdLinie - b.IdLinie);
  const linie = (id, nr) => liniiOf(id).find((l) => String(l.IdLinie) === String(nr));
  const varianteOf = (id) => st.variante.filter((v) => String(v.IdDeschidere) === String(id));
  const numeVarianta = (id) => (st.variante.find((v) => String(v.IdVarianta) === String(id)) || {}).NumeVarianta;
  // "1. e4 e5 2. Nf3" from SAN moves
  const pgn = (moves) => moves.map((m, i) => (i % 2 === 0 ? (i / 2 + 1) + '. ' : '') + m).join(' ');

  const deschideri = (u) => st.deschideri.filter((d) => d.user === u.id)
    .sort((a, b) => a.IdDeschidere - b.IdDeschidere)
    .map((d) => ({ IdDeschidere: d.IdDeschidere, NumeDeschidere: d.NumeDeschidere, Culoare: d.Culoare, valid: d.valid }));

  // the lines in number order, a bold header row ("x" + variant id) where the variant changes; the last
  // row is always the highest-numbered line, which NewLineActivity numbers the next one after
  const linii = (id) => {
    const out = [];
    let prev = 0;
    for (const l of liniiOf(id)) {
      if (Number(l.IdVarianta) !== prev)
        out.push({ IdLinie: 'x' + l.IdVarianta, Linie: numeVarianta(l.IdVarianta) || 'No variant', valid: '1' });
      prev = Number(l.IdVarianta);
      out.push({ IdLinie: l.IdLinie, Linie: l.Linie, valid: l.valid });
    }
    return out;
  };
  const variante = (id) => varianteOf(id).map((v) => ({ IdVarianta: v.IdVarianta, NumeVarianta: v.NumeVarianta }));

  // an endpoint that needs the login; with IdDeschidere sent, one of the user's openings
  const post = (name, f) => s.post(name, (p) => {
    const u = s.user(p.client, p.trecere);
    if (!u) return [];
    if (p.IdDeschidere !== undefined && !deschidere(u, p.IdDeschidere)) return [];
    return f(p, u, deschidere(u, p.IdDeschidere));
  });

  post('java_get_deschideri_repertoire', (p, u) => deschideri(u));
  post('java_insert_deschidere', (p, u) => {
    st.deschideri.push({ IdDeschidere: maxId(st.deschideri, 'IdDeschidere') + 1, user: u.id,
      NumeDeschidere: p.NumeDeschidere, Culoare: p.Culoare, valid: '1' });
    return deschideri(u);
  });
  post('java_update_deschidere', (p, u, d) => {
    d.NumeDeschidere = p.NumeDeschidere;
    d.Culoare = p.Culoare;
    return deschideri(u);
  });
  post('java_validare_deschidere', (p, u, d) => { d.valid = p.valid; return deschideri(u); });
  post('java_delete_deschidere', (p, u, d) => {
    st.deschideri.splice(st.deschideri.indexOf(d), 1);
    st.variante = st.variante.filter((v) => v.IdDeschidere !== d.IdDeschidere);
    st.linii = st.linii.filter((l) => l.IdDeschidere !== d.IdDeschidere);
    return deschideri(u);
  });

  post('java_get_variante_deschidere', (p) =>
    (p.Antet ? [{ IdVarianta: 0, NumeVarianta: 'No variant' }] : []).concat(variante(p.IdDeschidere)));
  post('java_insert_varianta', (p, u, d) => {
    st.variante.push({ IdVarianta: maxId(st.variante, 'IdVarianta') + 1, IdDeschidere: d.IdDeschidere,
      NumeVarianta: p.NumeVarianta });
    return variante(d.IdDeschidere);
  });
  // the variant goes; its lines stay, with no variant
  post('java_delete_varianta', (p, u, d) => {
    st.variante = st.variante.filter((v) => !(v.IdDeschidere === d.IdDeschidere && String(v.IdVarianta) === p.IdVarianta));
    for (const l of liniiOf(d.IdDeschidere))
      if (String(l.IdVarianta) === p.IdVarianta) l.IdVarianta = 0;
    return variante(d.IdDeschidere);
  });

  post('java_get_linii_repertoire', (p) => linii(p.IdDeschidere));
  post('java_get_linie_repertoire', (p) => {
    const l = linie(p.IdDeschidere, p.IdLinie);
    return l ? [{ IdLinie: l.IdLinie, Linie: l.Linie, Comentariu: l.Comentariu, IdVarianta: l.IdVarianta }] : [];
  });
  post('java_validare_linie', (p) => {
    const l = linie(p.IdDeschidere, p.IdLinie);
    if (l) l.valid = p.valid;
    return linii(p.IdDeschidere);
  });
  // the lines after it move up a number, so the numbers stay 1..n
  post('java_delete_linie', (p) => {
    const l = linie(p.IdDeschidere, p.IdLinie);
    if (l) {
      st.linii.splice(st.linii.indexOf(l), 1);
      for (const x of liniiOf(p.IdDeschidere))
        if (x.IdLinie > l.IdLinie) x.IdLinie--;
    }
    return linii(p.IdDeschidere);
  });

  // socket events carry iduser and the opening; another user's opening gets LoginError
  const on = (name, f, idPos, userPos) => s.on(name, (socket, ...a) => {
    const u = userById(a[userPos]);
    const d = idPos < 0 ? null : deschidere(u, a[idPos]);
    if (!u || (idPos >= 0 && !d)) return socket.emit('LoginError', 'Please log in again');
    f(socket, a, u, d);
  });

  on('ClearTableLinesTemp', (socket, a, u) => { temp[u.id] = []; }, -1, 0);
  // (IdDeschidere, IdLinie or line number, move number, SAN, "e2-e4", FEN, iduser, turn, from-to moves)
  on('SendMutarePentruRepertoriu', (socket, a, u) => {
    (temp[u.id] = temp[u.id] || []).push(String(a[3]));
    socket.emit('receivePgnTiplaRepertoriu', pgn(temp[u.id]));
  }, 0, 6);
  on('InsertRepertoireLine', (socket, [id, nr, iduser, comentariu, idVarianta], u, d) => {
    for (const l of liniiOf(d.IdDeschidere))
      if (l.IdLinie >= Number(nr)) l.IdLinie++;
    st.linii.push({ IdDeschidere: d.IdDeschidere, IdLinie: Number(nr), IdVarianta: Number(idVarianta) || 0,
      valid: '1', Comentariu: String(comentariu), Linie: pgn(temp[u.id] || []) });
    temp[u.id] = [];
    socket.emit('InsertLinieDone');
  }, 0, 2);
  on('EditRepertoireLine', (socket, [id, nr, iduser, comentariu, idVarianta], u, d) => {
    const l = linie(d.IdDeschidere, nr);
    if (l) Object.assign(l, { Linie: pgn(temp[u.id] || []), Comentariu: String(comentariu),
      IdVarianta: Number(idVarianta) || 0 });
    temp[u.id] = [];
    socket.emit('EditLinieDone');
  }, 0, 2);
  // (iduser, IdDeschidere, IdLinie, new smaller number): the lines from that number on move down one
  on('ChangeLineNumber', (socket, [iduser, id, nr, nou], u, d) => {
    const l = linie(d.IdDeschidere, nr);
    if (!l || !(Number(nou) >= 1 && Number(nou) < l.IdLinie)) return;
    for (const x of liniiOf(d.IdDeschidere))
      if (x.IdLinie >= Number(nou) && x.IdLinie < l.IdLinie) x.IdLinie++;
    l.IdLinie = Number(nou);
  }, 1, 0);
  on('SaveComentariuLine', (socket, [id, nr, iduser, comentariu], u, d) => {
    const l = linie(d.IdDeschidere, nr);
    if (l) l.Comentariu = String(comentariu);
  }, 0, 2);
  on('SaveVariantaLine', (socket, [id, nr, iduser, idVarianta], u, d) => {
    const l = linie(d.IdDeschidere, nr);
    if (l) l.IdVarianta = Number(idVarianta) || 0;
  }, 0, 2);
};
