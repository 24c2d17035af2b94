// Stand-in for the Ably realtime service (realtime.ably.io), as the app's io.ably:ably-android 1.6.1 client speaks to it:
// a WebSocket per connection at ws://HOST:PORT/?key=...&format=msgpack|json[&echo=false][&resume=KEY][&heartbeats=false],
// carrying ProtocolMessages (connect, heartbeats, attach, publish with ACK/NACK, close). Each published message is
// delivered to every connection attached to its channel (to the sender too unless it connected with echo=false).
// A dropped connection keeps its channels and queues their messages for connectionStateTtl, so the client can resume it.
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');
const msgpack = require('@msgpack/msgpack');

const HOST = '127.0.0.1';
const PORT = Number(process.env.ABLY_PORT || 4580);
const KEY = process.env.ABLY_KEY; // "appId.keyId:secret", the app's AblyToken
if (!KEY || !/^[^.:]+\.[^.:]+:.+$/.test(KEY)) throw new Error('ABLY_KEY must hold a key "appId.keyId:secret"');
const MAX_IDLE_INTERVAL = 15000;
const CONNECTION_STATE_TTL = 120000;

// ProtocolMessage actions and flags (bit positions) of the client's io.ably.lib.types.ProtocolMessage
const A = { HEARTBEAT: 0, ACK: 1, NACK: 2, CONNECTED: 4, CLOSE: 7, CLOSED: 8, ERROR: 9, ATTACH: 10, ATTACHED: 11, MESSAGE: 15 };
const F = { RESUMED: 1 << 2, ATTACH_RESUME: 1 << 5, PRESENCE: 1 << 16, PUBLISH: 1 << 17, SUBSCRIBE: 1 << 18, PRESENCE_SUBSCRIBE: 1 << 19 };
const MODES = F.PRESENCE | F.PUBLISH | F.SUBSCRIBE | F.PRESENCE_SUBSCRIBE;

const connections = new Map(); // connectionKey -> connection
const channels = new Map(); // name -> { serial, members: Set<connection> }
const randomId = (n) => crypto.randomBytes(n).toString('base64url');
const log = (...a) => console.log(new Date().toISOString(), ...a);

function channel(name) {
  if (!channels.has(name)) channels.set(name, { serial: 0, members: new Set() });
  return channels.get(name);
}

function send(conn, pm) {
  if (!conn.ws || conn.ws.readyState !== conn.ws.OPEN) { conn.queue.push(pm); return; } // disconnected: kept for a resume
  conn.ws.send(conn.format === 'msgpack' ? Buffer.from(msgpack.encode(pm, { ignoreUndefined: true })) : JSON.stringify(pm));
}

function errorInfo(code, statusCode, message) { return { code, statusCode, message }; }

function connected(conn, error) {
  send(conn, { action: A.CONNECTED, connectionId: conn.id, error, connectionDetails: {
    connectionKey: conn.key, serverId: 'local-standin', maxMessageSize: 65536, maxFrameSize: 524288,
    maxIdleInterval: MAX_IDLE_INTERVAL, connectionStateTtl: CONNECTION_STATE_TTL } });
}

function drop(conn) {
  clearTimeout(conn.ttlTimer);
  connections.delete(conn.key);
  for (const name of conn.channels) channel(name).members.delete(conn);
  conn.channels.clear();
}

function publish(conn, pm) {
  const ack = { msgSerial: pm.msgSerial, count: 1 };
  if (typeof pm.channel !== 'string' || !pm.channel || !Array.isArray(pm.messages)) {
    send(conn, { action: A.NACK, ...ack, error: errorInfo(40000, 400, 'Invalid message: a channel and messages are required') });
    return;
  }
  const ch = channel(pm.channel);
  const timestamp = Date.now();
  const id = `${conn.id}:${pm.msgSerial}`;
  const messages = pm.messages.map((m, i) => ({ ...m, id: m.id || `${id}:${i}`, connectionId: conn.id, timestamp: m.timestamp || timestamp }));
  const out = { action: A.MESSAGE, channel: pm.channel, channelSerial: String(++ch.serial), id, connectionId: conn.id, timestamp, messages };
  send(conn, { action: A.ACK, ...ack });
  let delivered = 0;
  for (const member of ch.members) {
    if (member === conn && !conn.echo) continue;
    send(member, out);
    delivered++;
  }
  log(`publish ${conn.id} -> ${pm.channel}: ${messages.map((m) => m.name).join(',')} (delivered to ${delivered})`);
}

function onMessage(conn, pm) {
  switch (pm.action) {
    case A.HEARTBEAT: send(conn, { action: A.HEARTBEAT, id: pm.id }); break; // the client's connection.ping()
    case A.MESSAGE: publish(conn, pm); break;
    case A.ATTACH: {
      const ch = channel(pm.channel);
      // continuity is kept when this (resumed) connection was already attached and the client asks to resume it
      const resumed = conn.channels.has(pm.channel) && ((pm.flags || 0) & F.ATTACH_RESUME) !== 0;
      conn.channels.add(pm.channel);
      ch.members.add(conn);
      send(conn, { action: A.ATTACHED, channel: pm.channel, channelSerial: String(ch.serial), flags: MODES | (resumed ? F.RESUMED : 0) });
      log(`attach ${conn.id} ${pm.channel}${resumed ? ' (resumed)' : ''}`);
      break;
    }
    case A.CLOSE:
      send(conn, { action: A.CLOSED });
      drop(conn);
      conn.ws.close();
      break;
    default: log(`ignored action ${pm.action} from ${conn.id}`);
  }
}

const server = http.createServer((req, res) => {
  log(`http ${req.method} ${req.url} (not served)`);
  res.writeHead(404, { 'content-type': 'application/json' });
  res.end(JSON.stringify({ error: errorInfo(40400, 404, 'Not served by this stand-in: only the realtime WebSocket') }));
});
const wss = new WebSocketServer({ server });

wss.on('connection', (ws, req) => {
  const q = new URL(req.url, 'ws://localhost').searchParams;
  const format = q.get('format') === 'msgpack' ? 'msgpack' : 'json';
  if (q.get('key') !== KEY) {
    const pm = { action: A.ERROR, error: errorInfo(40101, 401, q.get('key') ? 'Invalid credentials' : 'No key given (only key auth is served)') };
    ws.send(format === 'msgpack' ? Buffer.from(msgpack.encode(pm)) : JSON.stringify(pm));
    ws.close();
    return;
  }
  const previousKey = q.get('resume') || q.get('recover');
  let conn = previousKey && connections.get(previousKey);
  let error;
  if (conn) {
    clearTimeout(conn.ttlTimer);
    if (conn.ws) conn.ws.close(); // a resume takes the connection over from its old socket
  } else {
    if (previousKey) error = errorInfo(80008, 400, 'Unable to resume connection: unknown or expired connection key');
    const id = randomId(9);
    conn = { id, key: `${id}!${randomId(12)}`, channels: new Set(), queue: [] };
    connections.set(conn.key, conn);
  }
  Object.assign(conn, { ws, format, echo: q.get('echo') !== 'false' });
  connected(conn, error);
  const queued = conn.queue.splice(0);
  queued.forEach((pm) => send(conn, pm));
  log(`connect ${conn.id} (${format}${previousKey ? error ? ', resume failed' : ', resumed' : ''}${queued.length ? `, ${queued.length} queued delivered` : ''})`);

  // heartbeats=false: the client hears WebSocket pings; else HEARTBEAT messages
  const pings = q.get('heartbeats') === 'false';
  const heartbeat = setInterval(() => (pings ? ws.ping() : send(conn, { action: A.HEARTBEAT })), MAX_IDLE_INTERVAL / 2);
  ws.on('message', (data, isBinary) => {
    let pm;
    try { pm = isBinary ? msgpack.decode(data) : JSON.parse(data.toString()); } catch (e) { log(`undecodable frame from ${conn.id}: ${e.message}`); return; }
    onMessage(conn, pm);
  });
  ws.on('close', () => {
    clearInterval(heartbeat);
    if (conn.ws !== ws) return; // replaced by a resume
    conn.ws = null;
    if (connections.has(conn.key)) conn.ttlTimer = setTimeout(() => drop(conn), CONNECTION_STATE_TTL);
    log(`disconnect ${conn.id}`);
  });
});

server.listen(PORT, HOST, () => log(`Ably stand-in listening on ws://${HOST}:${PORT}/`));
