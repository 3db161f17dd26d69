// Settings screens: the push-notification switch of SettingsActivity.
'use strict';
module.exports = function (s) {
  // client/trecere: the user's login; push: "1" on, "0" off. The screen reads no reply.
  s.post('java_update_settings', (p) => {
    const u = s.user(p.client, p.trecere);
    if (!u) return [];
    u.push = p.push === '1' ? '1' : '0';
    return [{ push: u.push }];
  });
};
