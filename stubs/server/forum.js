// Forum: search in topic titles or post texts, and a topic's posts (reading a topic marks it seen).
'use strict';

module.exports = function (s) {
  const posturiThread = (idthread) => s.store.forumPosturi.filter((p) => p.idthread === idthread);
  const vazut = (iduser, idthread) =>
    s.store.forumVazute.some((v) => String(v.iduser) === String(iduser) && v.idthread === idthread);

  // a post as the screens read it; posturi is how many posts its author has written
  const post = (p) => ({
    idcomentariu: String(p.idcomentariu),
    comentariu: p.comentariu,
    user: p.user,
    poza: p.poza,
    data_postare: p.data_postare,
    posturi: String(s.store.forumPosturi.filter((x) => x.user === p.user).length),
    idthread: String(p.idthread),
    thread: s.store.forumThreaduri.find((t) => t.idthread === p.idthread).thread,
  });

  // unde: "topics" (titles) or "posts" (texts) containing search, case-insensitive
  s.post('java_search_forum', (q) => {
    const cauta = String(q.search || '').toLowerCase();
    if (!cauta) return [];
    if (q.unde === 'topics')
      return s.store.forumThreaduri
        .filter((t) => t.thread.toLowerCase().includes(cauta))
        .map((t) => {
          const posturi = posturiThread(t.idthread);
          return {
            idthread: String(t.idthread),
            thread: t.thread,
            posturi: String(posturi.length),
            data_ultima_postare: posturi.map((p) => p.data_postare).sort().pop() || '',
            vazut: vazut(q.iduser, t.idthread) ? '1' : '0',
          };
        });
    if (q.unde === 'posts')
      return s.store.forumPosturi.filter((p) => p.comentariu.toLowerCase().includes(cauta)).map(post);
    return [];
  });

  // a topic's posts, oldest first
  s.post('java_get_thread_posts', (q) => {
    const idthread = Number(q.idthread);
    if (q.iduser && !vazut(q.iduser, idthread) && s.store.forumThreaduri.some((t) => t.idthread === idthread))
      s.store.forumVazute.push({ iduser: Number(q.iduser), idthread });
    return posturiThread(idthread)
      .sort((a, b) => a.data_postare.localeCompare(b.data_postare))
      .map(post);
  });
};
