// Stand-in for the player's server for local runs - NOT the real server. Player API, admin calls and Socket.IO on one port.
const http = require('http'), fs = require('fs'), path = require('path'), crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 8787;
const PAIR_TTL_MS = Number(process.env.PAIR_TTL_SECONDS || 300) * 1000;
const codes = new Map();   // code -> {expiresAt (ISO), screenId once claimed}
const screens = new Map(); // screenId -> {token, queue: [commands], sockets: Set}; unpair deletes it
let manifest = null, mediaDir = null, update = null; // what the admin set
const MIME = { '.png': 'image/png', '.jpg': 'image/jpeg', '.webp': 'image/webp',
  '.mp4': 'video/mp4', '.webm': 'video/webm', '.mp3': 'audio/mpeg', '.html': 'text/html' };

const mime = (f) => MIME[path.extname(f).toLowerCase()];
const base = () => `http://127.0.0.1:${server.address().port}`;
const rnd = (n) => crypto.randomBytes(n).toString('hex');
const hash = (buf, alg, enc) => crypto.createHash(alg).update(buf).digest(enc);
const iso = (ms = Date.now()) => new Date(ms).toISOString();
const expired = (c) => !c || Date.parse(c.expiresAt) < Date.now();
const log = (...a) => console.log(...a.filter((x) => x !== undefined).map((x) => (typeof x === 'string' ? x : JSON.stringify(x))));
const send = (res, status, obj) => res.writeHead(status, { 'Content-Type': 'application/json' }).end(JSON.stringify(obj));
const fail = (res, status, error) => send(res, status, { error });
const ok = (res) => send(res, 200, { ok: true });
const byToken = (t) => [...screens].find(([, s]) => s.token === t)?.[0];
const targets = (q) => (q.get('screen') ? [q.get('screen')] : [...screens.keys()]).filter((id) => screens.has(id));
const push = (ids, event) => ids.forEach((id) => screens.get(id).sockets.forEach((s) => s.emit('event', event)));
const short = (data) => data && Object.fromEntries(Object.entries(data).map(([k, v]) => {
  const s = typeof v === 'string' ? v : JSON.stringify(v);
  return [k, s.length > 80 ? `${s.slice(0, 80)}...(${s.length} chars)` : v];
}));
const serveFile = (res, file) => fs.readFile(file, (err, buf) => {
  if (err) return fail(res, 404, 'no such file');
  res.writeHead(200, { 'Content-Type': mime(file) || 'application/octet-stream' }).end(buf);
});
const newCode = () => { // 6 chars A-Z 0-9, not in use
  let c; do c = Array.from({ length: 6 }, () => crypto.randomInt(36).toString(36)).join('').toUpperCase(); while (codes.has(c));
  return c;
};

// Media entry {file: name} -> contentHash (SHA-256 hex), fileSizeBytes, url, mimeType (if absent).
function resolveMedia(e) {
  if (e?.file === undefined) return;
  const name = path.basename(e.file), buf = fs.readFileSync(path.join(mediaDir, name));
  Object.assign(e, { contentHash: hash(buf, 'sha256', 'hex'), fileSizeBytes: buf.length, url: `${base()}/media/${encodeURIComponent(name)}` });
  e.mimeType ??= mime(name);
  delete e.file;
}
function prepareManifest(m) {
  const zones = Object.values(m.zones || {});
  [...zones, m.motion?.triggered].forEach((z) => z?.slides?.forEach((s) => s.objects?.forEach(resolveMedia)));
  m.audio?.music?.tracks?.forEach(resolveMedia);
  zones.forEach((z) => { z.playlistStartedAt ??= iso(); });
  return m;
}

const player = { // 'METHOD path' -> (res, query, body, screenId); all but pair/* need a valid token
  'POST /v1/pair/start': (res) => {
    const pairingCode = newCode(), expiresAt = iso(Date.now() + PAIR_TTL_MS);
    codes.set(pairingCode, { expiresAt });
    send(res, 200, { pairingCode, expiresAt });
  },
  'GET /v1/pair/status': (res, q) => {
    const c = codes.get(q.get('code')), s = screens.get(c?.screenId);
    if (s) return send(res, 200, { claimed: true, screenId: c.screenId, deviceToken: s.token });
    if (c?.screenId || expired(c)) return fail(res, 410, 'code expired or unknown');
    send(res, 200, { claimed: false });
  },
  'GET /v1/manifest': (res, q, body, id) => (manifest
    ? send(res, 200, { ...manifest, screenId: id, serverTime: iso() }) : fail(res, 404, 'no manifest set')),
  'POST /v1/heartbeat': (res, q, body, id) => send(res, 200, { ok: true, commands: screens.get(id).queue.splice(0) }),
  'POST /v1/commands/result': ok, 'POST /v1/play-events': ok, 'POST /v1/playback-errors': ok,
  'GET /v1/update': (res, q) => send(res, 200, update && update.offer.version !== q.get('version')
    ? { updateAvailable: true, ...update.offer } : { updateAvailable: false }),
};

const admin = { // for the person running this (curl); no auth, the server listens on loopback only
  'POST /admin/claim': (res, q) => {
    const c = codes.get(q.get('code'));
    if (expired(c)) return fail(res, 410, 'code expired or unknown');
    if (!screens.has(c.screenId)) screens.set(c.screenId = `scr_${rnd(4)}`, { token: rnd(24), queue: [], sockets: new Set() });
    send(res, 200, { screenId: c.screenId, deviceToken: screens.get(c.screenId).token });
  },
  'POST /admin/manifest': (res, q) => {
    const file = q.get('file');
    if (!file) return fail(res, 400, 'file=path.json required');
    mediaDir = path.resolve(q.get('media') || path.dirname(file));
    manifest = prepareManifest(JSON.parse(fs.readFileSync(file, 'utf8')));
    push([...screens.keys()], { type: 'manifest' });
    send(res, 200, manifest);
  },
  'POST /admin/command': (res, q, body) => {
    const { command, payload } = body || {};
    if (!command) return fail(res, 400, 'body {command, payload?} required');
    const ids = targets(q);
    if (!ids.length) return fail(res, 404, 'no such paired screen');
    const queued = ids.map((screenId) => {
      const cmd = { id: crypto.randomUUID(), command, payload };
      screens.get(screenId).queue.push(cmd);
      return { screenId, ...cmd };
    });
    push(ids, { type: 'command', command });
    send(res, 200, queued);
  },
  'POST /admin/unpair': (res, q) => {
    const ids = targets(q);
    ids.forEach((id) => { screens.get(id).sockets.forEach((s) => s.disconnect(true)); screens.delete(id); });
    send(res, 200, { unpaired: ids });
  },
  'POST /admin/update': (res, q) => {
    const file = q.get('file'), version = q.get('version');
    if (!file || !version) return fail(res, 400, 'file=path&version=V required');
    const buf = fs.readFileSync(file), name = path.basename(file);
    update = { file: path.resolve(file), name, offer: { version, downloadUrl: `${base()}/updates/${encodeURIComponent(name)}`,
      sha512: hash(buf, 'sha512', 'base64'), fileSizeBytes: buf.length } };
    send(res, 200, update);
  },
  'GET /admin/state': (res) => send(res, 200, {
    codes: Object.fromEntries(codes),
    screens: Object.fromEntries([...screens].map(([id, s]) => [id, { ...s, sockets: s.sockets.size }])),
    manifestSet: !!manifest, mediaDir, update,
  }),
};

function handle(req, res, raw) {
  const url = new URL(req.url, 'http://x'), p = url.pathname, q = url.searchParams, key = `${req.method} ${p}`;
  let body;
  try { body = raw ? JSON.parse(raw) : undefined; } catch { log(p, 'not JSON:', raw); return fail(res, 400, 'body is not JSON'); }
  if (p.startsWith('/admin/')) {
    log(p + url.search, body);
    return admin[key] ? admin[key](res, q, body) : fail(res, 404, 'unknown path');
  }
  const id = byToken(/^Bearer (.+)$/.exec(req.headers.authorization || '')?.[1]);
  log(p + url.search, `[${id || 'no valid token'}]`, p === '/v1/commands/result' && body ? { ...body, data: short(body.data) } : body);
  const [, dir, name] = /^\/(media|updates)\/(.+)$/.exec(p) || [];
  if (!id && (dir === 'media' || (player[key] && !p.startsWith('/v1/pair/')))) return fail(res, 401, 'unauthorized');
  if (dir === 'media' && mediaDir) return serveFile(res, path.join(mediaDir, path.basename(decodeURIComponent(name))));
  if (dir === 'updates' && update?.name === decodeURIComponent(name)) return serveFile(res, update.file); // token optional
  return player[key] ? player[key](res, q, body, id) : fail(res, 404, 'unknown path');
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c)).on('end', () => {
    try { handle(req, res, Buffer.concat(chunks).toString('utf8')); } catch (e) {
      log(req.url, 'ERROR', e.message);
      fail(res, 500, e.message);
    }
  });
});

const io = new Server(server);
io.use((socket, next) => { // unknown token: refused, the client gets connect_error
  socket.data.screenId = byToken(socket.handshake.auth?.token);
  if (socket.data.screenId) return next();
  log('/socket.io', 'refused unknown token');
  next(new Error('unauthorized'));
});
io.on('connection', (socket) => {
  const id = socket.data.screenId, s = screens.get(id);
  s.sockets.add(socket);
  log('/socket.io', `[${id}] connected ${socket.id}`);
  socket.on('disconnect', (why) => { s.sockets.delete(socket); log('/socket.io', `[${id}] disconnected (${why})`); });
});

server.listen(PORT, '127.0.0.1', () => log(`stand-in server (not the real server) listening on ${base()}`));
