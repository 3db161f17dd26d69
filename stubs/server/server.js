// Stand-in for the app's own game server, which is not part of this project: socket.io events and the
// PHP form endpoints (app/java_*.php, includes/*.php) that the screens use, and the images they load
// (/images/..., /forum/images/...). It keeps its data in memory, seeded at start from data.json, and
// listens on 127.0.0.1:3000 (the app's `server_url` setting). The screen groups' events and endpoints
// are in the other .js files of this folder, each `module.exports = function (s) { ... }`.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');
const { Chess } = require('chess.js');

const store = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const posts = {};
const events = {};

const s = {
  store,
  // an endpoint: handler(params) answers a JSON value, sent as the reply
  post: (name, handler) => { posts[name] = handler; },
  // a socket.io event: handler(socket, ...args)
  on: (name, handler) => { events[name] = handler; },
  // the user whose name and password the screen sent, or undefined
  user: (client, trecere) => store.users.find((u) => u.user === client && u.password === trecere),
  nextId: (list) => list.reduce((m, x) => Math.max(m, Number(x.id) || 0), 0) + 1,
  // moves (chess.js verbose history) and the FEN after each of them, for a PGN
  replay: (pgn) => {
    const chess = new Chess();
    chess.loadPgn(pgn || '');
    const moves = chess.history({ verbose: true });
    const replay = new Chess();
    const fens = moves.map((m) => { replay.move(m.san); return { fen: replay.fen() }; });
    const text = chess.pgn({ newline: ' ' }).replace(/\[[^\]]*\]\s*/g, '').trim();
    return {
      moves: moves.map((m) => {
        const o = { color: m.color, from: m.from, to: m.to, flags: m.flags, piece: m.piece, san: m.san };
        if (m.captured) o.captured = m.captured;
        if (m.promotion) o.promotion = m.promotion;
        return o;
      }),
      fens,
      pgn: text,
    };
  },
};

s.on('SendPgnFromTo', (socket, pgn) => {
  const r = s.replay(String(pgn));
  socket.emit('ReceivePgnFromTo', r.moves, r.fens, r.pgn);
});

for (const f of fs.readdirSync(__dirname).sort())
  if (f.endsWith('.js') && f !== 'server.js') require(path.join(__dirname, f))(s);

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method === 'GET' && /^\/(forum\/)?images\//.test(url.pathname)) {
    const file = path.join(__dirname, path.normalize(url.pathname).replace(/^(\/|\\)+/, ''));
    return fs.readFile(file, (err, data) => {
      res.writeHead(err ? 404 : 200, { 'Content-Type': 'image/png' });
      res.end(err ? '' : data);
    });
  }
  const name = path.basename(url.pathname, '.php');
  let body = '';
  req.on('data', (d) => { body += d; });
  req.on('end', () => {
    if (!posts[name]) { res.writeHead(404); return res.end(); }
    const params = Object.fromEntries(new URLSearchParams(body));
    let reply;
    try { reply = posts[name](params); } catch (e) { console.error(name, e); reply = []; }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(typeof reply === 'string' ? reply : JSON.stringify(reply));
  });
});
// socket.io answers only under /socket.io/; everything else reaches the handler above
const io = new Server(server);
io.on('connection', (socket) => {
  for (const name of Object.keys(events))
    socket.on(name, (...args) => {
      try { events[name](socket, ...args); } catch (e) { console.error(name, e); }
    });
});
server.listen(Number(process.env.PORT) || 3000, '127.0.0.1');
