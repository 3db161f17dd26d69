// Games, player profiles and rankings (GamesActivity, PlayerGamesActivity, PlayerProfileActivity), from the
// store's `games`, `profiles` and `tacticsRating`. A game's final FEN comes from replaying its PGN; ratings
// are 1500 plus the points of the player's rated (non-engine) games of a time control, or of his tactics.
'use strict';

const TIPURI = ['bullet', 'blitz', 'rapid', 'classic'];
const DAY = 24 * 3600 * 1000;

module.exports = function (s) {
  const plays = (g, user) => g.autor === user || g.adversar === user;
  // the player's colour in a game: culoare is the autor's
  const colour = (g, user) => (g.autor === user) === (g.culoare === 'white') ? 'white' : 'black';
  const points = (g, user) => (g.autor === user ? g.puncteAutor : g.puncteAdversar);
  const rated = (user, tip) => s.store.games.filter((g) => plays(g, user) && g.playEngine !== 'DA' && g.tip === tip)
    .sort((a, b) => a.data.localeCompare(b.data));
  const tactics = (user) => s.store.tacticsRating.filter((t) => t.user === user)
    .sort((a, b) => b.zileInUrma - a.zileInUrma)
    .map((t) => ({
      data2: new Date(Math.floor((Date.now() - t.zileInUrma * DAY - 60000) / 1000) * 1000).toISOString(),
      ratingInitialUser: String(t.ratingInitialUser),
      deltaUser: String(t.deltaUser),
    }));
  const rating = (user, tip) => tip === 'tactics'
    ? tactics(user).reduce((r, t) => r + Number(t.deltaUser), 1500)
    : rated(user, tip).reduce((r, g) => r + points(g, user), 1500);
  s.rating = rating; // the leaders (tactics.js) rank by it too

  const games = (user) => s.store.games.filter((g) => plays(g, user))
    .sort((a, b) => b.data.localeCompare(a.data))
    .map((g) => {
      const r = s.replay(g.pgn);
      return Object.assign({}, g, { id: String(g.id), fen: r.fens.length ? r.fens[r.fens.length - 1].fen : '' });
    });
  const winsLossesDraws = (user, list) => {
    const w = { wins: 0, losses: 0, draws: 0 };
    for (const g of list) {
      if (g.rezultat.indexOf('frac') >= 0) w.draws++;
      else if ((g.rezultat === '1-0') === (colour(g, user) === 'white')) w.wins++;
      else w.losses++;
    }
    return { wins: String(w.wins), losses: String(w.losses), draws: String(w.draws), total: String(list.length) };
  };
  const profile = (user) => s.store.profiles.filter((p) => p.user === user).map((p) => Object.assign({}, p, {
    ratingBullet: String(rating(user, 'bullet')), ratingBlitz: String(rating(user, 'blitz')),
    ratingRapid: String(rating(user, 'rapid')), ratingClassic: String(rating(user, 'classic')),
  }));

  // the games (newest first), [profile], [wins/losses/draws], the rated games of each time control (oldest
  // first), games total, games won, the tactics rating history (oldest first)
  s.on('GetUserGamesMobile', (socket, user) => {
    const list = games(String(user));
    const wld = winsLossesDraws(String(user), list);
    socket.emit('DisplayUserGamesMobile', list, profile(String(user)), [wld],
      ...TIPURI.map((tip) => rated(String(user), tip)), wld.total, wld.wins, tactics(String(user)));
  });

  // deletes one of the user's games against the engine; answers the list and the page to show
  s.on('DeleteGameMobile', (socket, user, id, page) => {
    const i = s.store.games.findIndex((g) => String(g.id) === String(id) && plays(g, user) && g.playEngine === 'DA');
    if (i >= 0) s.store.games.splice(i, 1);
    const list = games(String(user));
    const pages = Math.ceil(list.length / 10);
    socket.emit('GameDeleted', list, profile(String(user)), [winsLossesDraws(String(user), list)], String(user),
      Math.max(0, Math.min(Number(page) || 0, pages - 1)));
  });

  // the player's place among the profiles in each time control and in tactics
  s.on('GetUserRankings', (socket, user) => {
    const rank = (tip) => {
      const mine = rating(user, tip);
      return String(1 + s.store.profiles.filter((p) => rating(p.user, tip) > mine).length);
    };
    socket.emit('DisplayUserRankings', user, [{
      rankBullet: rank('bullet'), rankBlitz: rank('blitz'), rankRapid: rank('rapid'),
      rankClassic: rank('classic'), rankTactics: rank('tactics'),
    }]);
  });
};
