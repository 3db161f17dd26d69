// Tactics problems and history, leader boards, and a team's evolution in a team tournament.
'use strict';

const PAGINA = 10; // history rows per level

module.exports = function (s) {
  // "0" = the next problem (each connection goes through them in turn), else that problem's id:
  // fen, extra, the solver's colour, the moves (index 0 = the lead-in), the id
  s.on('IncarcaTactics', (socket, id) => {
    const probleme = s.store.probleme;
    let p;
    if (String(id) === '0') {
      socket.data.urmatoarea = socket.data.urmatoarea || 0;
      p = probleme[socket.data.urmatoarea++ % probleme.length];
    } else {
      p = probleme.find((x) => String(x.id) === String(id));
    }
    if (!p) return socket.emit('LoginError', 'No such problem.');
    socket.emit('IncarcaTactics', p.fen, p.extra, p.culoare, p.mutari, String(p.id));
  });

  // the user's rated problems, newest first, a page (level 1, 2, ...) at a time
  s.post('java_get_tactics_history', (q) => {
    const u = s.user(q.client, q.trecere);
    if (!u) return [];
    const level = Math.max(1, Number(q.level) || 1);
    return s.store.istoricTactics
      .filter((h) => h.user === u.id)
      .sort((a, b) => b.id - a.id)
      .map((h, i) => ({
        id: String(h.id),
        iterator: String(i + 1),
        idproblema: String(h.idproblema),
        ratingProblema: String(h.ratingProblema),
        timp: String(h.timp),
        result: h.result,
        deltaUser: String(h.deltaUser),
        NrComentarii: String(s.store.comentariiTactics.filter((c) => c.idproblema === h.idproblema).length),
      }))
      .slice((level - 1) * PAGINA, level * PAGINA);
  });

  // tip: Bullet, Blitz, Rapid, Classic or Tactics; the profiles' players by that rating (games.js), best first
  s.post('java_get_leaders', (q) => {
    const tip = String(q.tip || '').toLowerCase();
    return s.store.profiles
      .map((p) => ({ user: p.user, rating: s.rating(p.user, tip) }))
      .sort((a, b) => b.rating - a.rating)
      .map((j, i) => ({ rank: String(i + 1), user: j.user, rating: String(j.rating) }));
  });

  // one row per round the team played: the result from the team's side and its points so far
  s.post('java_get_team_tournament_evolution', (q) => {
    const meciuri = s.store.meciuriEchipe
      .filter((m) => m.event === q.event && (m.white === q.team || m.black === q.team))
      .sort((a, b) => a.round - b.round);
    const puncte = (m) => {
      if (m.result === '1/2-1/2') return 0.5;
      return (m.result === '1-0') === (m.white === q.team) ? 1 : 0;
    };
    const total_points = String(meciuri.reduce((t, m) => t + puncte(m), 0));
    let total = 0;
    return meciuri.map((m) => {
      total += puncte(m);
      return {
        round: String(m.round),
        white: m.white,
        black: m.black,
        rezultat: puncte(m) === 0.5 ? '&frac12;' : String(puncte(m)),
        total: String(total),
        total_points,
      };
    });
  });
};
