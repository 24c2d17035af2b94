// Stand-in for a Parvel GROW (P2) or HOME (HUB) device, or another phone reporting its GO (P1), as the app meets it: a client
// of the household's Ably channel (envelopes {senderDeviceId, name, body} under the household id, as AWSAppSyncUtil.publishToAbly
// sends and SleepSessionServiceHelper.messageListener reads them; JSON bodies URL-encoded as AppsyncSubscriptionCallbackHandler
// decodes them) and, for P2/HUB, the device's LAN side on loopback: HTTP GET /currentSysInfo (SleepSessionService's sound-path
// ping) and UDP audio to the phone's port 50000 (UDPListener: one AudioSpecificConfig packet, then raw AAC frames). Like the unit
// (or the GO's phone) it keeps its ConnectionData item in DynamoDB fresh (CloudP2Monitor/CloudP1Monitor take an item older than
// 2 minutes for offline) and, for P2/HUB, a line "sound <amplitude>" on stdin is a sound it hears: an AUDIO SensorData entry the
// phone fetches, then SOUND_NOTIFICATION.
//
// Run (with the Ably stand-in up, stubs/servers/start.sh):
//   cd stubs/device && npm ci && node device.js --household <id> --device <deviceId> --type P2|HUB|P1 \
//     [--temperature 22.5] [--gps lat,lng[,provider]] [--http-port 10200] [--fw-version 1.30]
// ABLY_URL (default ws://127.0.0.1:4580) and ABLY_KEY (default AblyToken of app/src/main/res/raw/awsconfiguration.json)
// override the Ably stand-in's address and key, DYNAMODB_URL (default https://127.0.0.1:4567) and STANDIN_TLS_DIR (default
// ../servers/.run/tls) the DynamoDB stand-in's. Ctrl-C announces the device disconnected before leaving.
const http = require('http');
const https = require('https');
const fs = require('fs');
const readline = require('readline');
const dgram = require('dgram');
const crypto = require('crypto');
const path = require('path');
const WebSocket = require('ws');

const args = {};
for (let i = 2; i < process.argv.length; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const HOUSEHOLD = args.household;
const DEVICE_ID = args.device;
const TYPE = args.type;
if (!HOUSEHOLD || !DEVICE_ID || !['P2', 'HUB', 'P1'].includes(TYPE)) {
  console.error('usage: node device.js --household <id> --device <deviceId> --type P2|HUB|P1 [--temperature 22.5] ' +
    '[--gps lat,lng[,provider]] [--http-port 10200] [--fw-version 1.30]');
  process.exit(2);
}
const TEMPERATURE = args.temperature !== undefined ? Number(args.temperature) : null;
const GPS = args.gps ? args.gps.split(',') : null; // provider other than GPS: the app shows its "position not from GPS" note
const HTTP_PORT = Number(args['http-port'] || 10200);
// the app (MonitorFragment, NotificationUtil) lets a GROW stream sound and video when the build after '.' is above 24
const FW_VERSION = args['fw-version'] || '1.30';
const LAN = TYPE !== 'P1'; // a GO has no LAN side: the phone it is paired with reports for it
const HOST = '127.0.0.1';
const PHONE_UDP_PORT = 50000; // UDPListener.port
const ABLY_URL = process.env.ABLY_URL || 'ws://127.0.0.1:4580';
const ABLY_KEY = process.env.ABLY_KEY ||
  require(path.join(__dirname, '../../app/src/main/res/raw/awsconfiguration.json')).AblyToken;
const log = (...a) => console.log(new Date().toISOString(), ...a);

// ---- Ably realtime client (JSON protocol, as the Ably stand-in serves it) ----
const A = { ACK: 1, NACK: 2, CONNECTED: 4, CLOSE: 7, ERROR: 9, ATTACH: 10, ATTACHED: 11, MESSAGE: 15 };
let ws = null;
let attached = false;
let stopping = false;
let msgSerial = 0;
const pendingAcks = new Map(); // msgSerial -> callback

function connect() {
  // echo=false: the device does not hear its own publishes
  ws = new WebSocket(`${ABLY_URL}/?key=${encodeURIComponent(ABLY_KEY)}&format=json&echo=false`);
  ws.on('message', (data) => onProtocolMessage(JSON.parse(data.toString())));
  ws.on('error', (e) => log(`ably: ${e.message}`));
  ws.on('close', () => {
    attached = false;
    if (!stopping) { log('ably: connection lost, reconnecting in 2 s'); setTimeout(connect, 2000); }
  });
}

function onProtocolMessage(pm) {
  switch (pm.action) {
    case A.CONNECTED: ws.send(JSON.stringify({ action: A.ATTACH, channel: HOUSEHOLD })); break;
    case A.ATTACHED:
      attached = true;
      log(`ably: attached ${HOUSEHOLD} as ${TYPE} ${DEVICE_ID}`);
      putItem('ConnectionData', connectionData());
      publish('DEVICE_CONNECTION_CHANGED', encodeBody(connectionData()));
      if (TEMPERATURE !== null) publishTemperature();
      break;
    case A.ACK: case A.NACK:
      for (let s = pm.msgSerial; s < pm.msgSerial + (pm.count || 1); s++) {
        if (pm.action === A.NACK) log(`ably: publish ${s} refused: ${pm.error && pm.error.message}`);
        const cb = pendingAcks.get(s);
        pendingAcks.delete(s);
        if (cb) cb();
      }
      break;
    case A.MESSAGE: for (const m of pm.messages || []) onChannelMessage(m); break;
    case A.ERROR: log(`ably: error ${JSON.stringify(pm.error)}`); process.exit(1); break;
    default: break; // heartbeats and the rest need no answer
  }
}

function publish(name, body, onAck) {
  if (!attached) { log(`ably: not attached, ${name} not sent`); return; }
  const serial = msgSerial++;
  if (onAck) pendingAcks.set(serial, onAck);
  const data = JSON.stringify({ senderDeviceId: DEVICE_ID, name, body });
  ws.send(JSON.stringify({ action: A.MESSAGE, channel: HOUSEHOLD, msgSerial: serial, messages: [{ name: HOUSEHOLD, data }] }));
  log(`sent ${name} ${body}`);
}

// JSON bodies travel URL-encoded: the app URL-decodes them before Gson parses them
const encodeBody = (obj) => encodeURIComponent(JSON.stringify(obj));
const decodeBody = (body) => JSON.parse(decodeURIComponent(body.replace(/\+/g, ' ')));

// ---- the device's state, as ConnectionData (the fields the app reads) ----
function connectionData() {
  const cd = { DeviceId: DEVICE_ID, EntryTimestamp: new Date().toISOString(), Temperature: TEMPERATURE === null ? undefined : TEMPERATURE };
  if (LAN) Object.assign(cd, { IpAddress: HOST, DeviceVersion: FW_VERSION, SSID: 'loopback', SSIDSignalLevel: 4, BatteryLevel: 100,
    FWUnpackStarted: false, FWUnpackFinished: false, NewFWVersionWaitingForInstall: false });
  return cd;
}

// ---- DynamoDB (JSON 1.0 protocol, the stand-in only checks that a SigV4 header is there): one PutItem per report ----
const DYNAMODB_URL = new URL(process.env.DYNAMODB_URL || 'https://127.0.0.1:4567');
const TLS_CA = path.join(process.env.STANDIN_TLS_DIR || path.join(__dirname, '../servers/.run/tls'), 'standin-cert.pem');
const attr = (v) => typeof v === 'boolean' ? { BOOL: v } : typeof v === 'number' ? { N: String(v) }
  : typeof v === 'object' ? { M: Object.fromEntries(Object.entries(v).map(([k, x]) => [k, attr(x)])) } : { S: String(v) };
function putItem(table, item, onDone) {
  const Item = Object.fromEntries(Object.entries(item).filter(([, v]) => v !== undefined).map(([k, v]) => [k, attr(v)]));
  const data = JSON.stringify({ TableName: table, Item });
  const req = https.request({ host: DYNAMODB_URL.hostname, port: DYNAMODB_URL.port, method: 'POST', path: '/', ca: fs.readFileSync(TLS_CA),
    headers: { 'Content-Type': 'application/x-amz-json-1.0', 'X-Amz-Target': 'DynamoDB_20120810.PutItem', 'X-Amz-Date': '20200101T000000Z',
      Authorization: 'AWS4-HMAC-SHA256 Credential=local/20200101/us-east-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0',
      'Content-Length': Buffer.byteLength(data) } }, (res) => {
    res.resume();
    res.on('end', () => { if (res.statusCode !== 200) log(`dynamodb: ${table} not stored (${res.statusCode})`); if (onDone) onDone(); });
  });
  req.on('error', (e) => { log(`dynamodb: ${e.message}`); if (onDone) onDone(); });
  req.end(data);
}
setInterval(() => attached && putItem('ConnectionData', connectionData()), 30000);

// a sound the unit hears: the entry first, then the notification that makes the phone fetch it
function hearSound(amplitude) {
  const now = new Date().toISOString();
  putItem('SensorData', { DeviceId: DEVICE_ID, TimeOfMeasure: now, SensorDataType: 'AUDIO', IsAlarm: 'true', Value: { Amplitude: String(amplitude) } },
    () => publish('SOUND_NOTIFICATION', encodeBody({ DeviceId: DEVICE_ID, Decibel: amplitude })));
}
if (LAN) readline.createInterface({ input: process.stdin }).on('line', (line) => {
  const [word, value] = line.trim().split(/\s+/);
  if (word === 'sound') hearSound(Number(value || 60));
});

function publishTemperature() {
  publish('TEMPERATURE_CHANGED', encodeBody({ DeviceId: DEVICE_ID, Temperature: TEMPERATURE }));
}
if (TEMPERATURE !== null) setInterval(() => attached && publishTemperature(), 30000);

// A session the phone keeps alive with pings; it ends when the pings stop (the app sends no stop command)
function keepAlive(session, ms, onExpire) {
  clearTimeout(session.expiry);
  session.expiry = setTimeout(onExpire, ms);
}

function onChannelMessage(m) {
  if (m.name !== HOUSEHOLD || typeof m.data !== 'string') return;
  const { senderDeviceId, name, body } = JSON.parse(m.data);
  if (senderDeviceId === DEVICE_ID) return;
  log(`received ${name} ${body} from ${senderDeviceId}`);
  switch (name) {
    case 'DEVICES_ONLINE_PING': publish('DEVICES_ONLINE_PING_REPLY', encodeBody(connectionData())); break;
    case 'START_AUDIO_STREAM': { const req = decodeBody(body); if (LAN && req.DeviceId === DEVICE_ID) startAudio(req.IpAddress); break; }
    case 'AUDIO_STREAM_PING': if (body === DEVICE_ID) audioTargets.forEach((t, ip) => keepAlive(t, 45000, () => stopAudio(ip))); break;
    case 'MEDIA_STREAM_COMMAND_ANT': { const req = decodeBody(body); if (LAN && req.DeviceId === DEVICE_ID) startMediaStream(req); break; }
    case 'MEDIA_STREAM_COMMAND_PING_ANT': if (body === DEVICE_ID && mediaStream) keepAlive(mediaStream, 45000, stopMediaStream); break;
    case 'TOGGLE_CAMERA': if (TYPE === 'HUB' && body === DEVICE_ID && mediaStream) toggleCamera(); break;
    case 'START_GPS': if (LAN && body === DEVICE_ID) startGps(); break;
    case 'GPS_COMMAND_PING': if (gpsSession) keepAlive(gpsSession, 45000, stopGps); break;
    default: break;
  }
}

// ---- live video/audio over WebRTC: the stream id the phone plays ("play") or joins ("join", local network) ----
let mediaStream = null;
function startMediaStream(req) {
  if (!mediaStream) mediaStream = { id: `${DEVICE_ID}-${crypto.randomBytes(4).toString('hex')}`, req };
  keepAlive(mediaStream, 45000, stopMediaStream);
  // MediaCaptureStarted; isBackground is only ever true for a phone app in the background
  publish('MEDIA_STREAM_COMMAND_REPLY_ANT', encodeBody({ AccessString: mediaStream.id, IsLocalStreaming: req.UseLocalNetwork === true,
    isBackground: false }));
}
// a HOME switches between its front and back camera: a new stream, announced as a new reply the player plays
function toggleCamera() { const { req } = mediaStream; clearTimeout(mediaStream.expiry); mediaStream = null; startMediaStream(req); }
function stopMediaStream() { log(`media stream ${mediaStream.id} ended (no pings)`); clearTimeout(mediaStream.expiry); mediaStream = null; }

// ---- GPS: position updates while the map pings ----
let gpsSession = null;
function startGps() {
  if (!GPS) { log('START_GPS: no position fix, no reply'); return; }
  if (!gpsSession) gpsSession = { timer: setInterval(publishPosition, 10000) };
  keepAlive(gpsSession, 45000, stopGps);
  publishPosition();
}
function publishPosition() {
  publish('GPS_LOCATION_UPDATED', encodeBody({ latitude: Number(GPS[0]), longitude: Number(GPS[1]), lastKnown: false, provider: GPS[2] || 'GPS' }));
}
function stopGps() { clearInterval(gpsSession.timer); clearTimeout(gpsSession.expiry); gpsSession = null; log('GPS reporting stopped'); }

// ---- sound over the LAN: UDP to the phone's UDPListener ----
// AudioSpecificConfig: AAC-LC (2), 44100 Hz (index 4), mono (1) -> 00010 0100 0001 000, the "csd-0" packet (<= 10 bytes)
const AUDIO_CONFIG = Buffer.from([0x12, 0x08]);
// One raw AAC-LC frame (1024 samples) of silence, padded with a fill element so it is longer than 10 bytes (UDPListener takes
// any packet of 10 bytes or less as the config): SCE with max_sfb 0 (no spectral data), FIL, END.
const SILENT_FRAME = (() => {
  const bits = [];
  const put = (v, n) => { for (let i = n - 1; i >= 0; i--) bits.push((v >> i) & 1); };
  put(0, 3); put(0, 4); put(100, 8); // ID_SCE, element_instance_tag, global_gain
  put(0, 1); put(0, 2); put(0, 1); put(0, 6); put(0, 1); // ics_info: reserved, ONLY_LONG_SEQUENCE, window_shape, max_sfb, no predictor
  put(0, 1); put(0, 1); put(0, 1); // no pulse, tns or gain control data
  const fill = 12;
  put(6, 3); put(fill, 4); put(0, 4); put(0, 4); // ID_FIL, count, EXT_FILL, fill_nibble
  for (let i = 1; i < fill; i++) put(0xa5, 8); // fill_bytes
  put(7, 3); // ID_END
  while (bits.length % 8) bits.push(0);
  return Buffer.from(Array.from({ length: bits.length / 8 }, (_, i) => parseInt(bits.slice(i * 8, i * 8 + 8).join(''), 2)));
})();
const FRAME_MS = (1024 / 44100) * 1000;
const udp = dgram.createSocket('udp4');
const audioTargets = new Map(); // phone ip -> { timer, expiry }

function startAudio(ip) {
  if (audioTargets.has(ip)) stopAudio(ip); // the phone opened a new listener: start over with the config packet
  const target = {};
  audioTargets.set(ip, target);
  keepAlive(target, 45000, () => stopAudio(ip));
  log(`audio stream to ${ip}:${PHONE_UDP_PORT} started`);
  target.start = setTimeout(() => { // give the phone's listener its moment to bind
    udp.send(AUDIO_CONFIG, PHONE_UDP_PORT, ip);
    target.timer = setInterval(() => udp.send(SILENT_FRAME, PHONE_UDP_PORT, ip), FRAME_MS);
  }, 200);
}
function stopAudio(ip) {
  const t = audioTargets.get(ip);
  clearTimeout(t.start); clearInterval(t.timer); clearTimeout(t.expiry);
  audioTargets.delete(ip);
  log(`audio stream to ${ip} stopped`);
}

// ---- HTTP on the LAN: the phone's reachability ping; the app only needs a successful answer and logs the body ----
if (LAN) {
  http.createServer((req, res) => {
    const ok = req.method === 'GET' && req.url.split('?')[0] === '/currentSysInfo';
    res.writeHead(ok ? 200 : 404, { 'content-type': 'application/json' });
    res.end(ok ? JSON.stringify(connectionData()) : '{}');
  }).on('error', (e) => log(`http: ${e.message}`)) // a port another unit holds: only the LAN side is missing
    .listen(HTTP_PORT, HOST, () => log(`http://${HOST}:${HTTP_PORT}/currentSysInfo`));
}

function shutdown() {
  if (stopping) return;
  stopping = true;
  const leave = () => { if (ws && ws.readyState === WebSocket.OPEN) ws.send(JSON.stringify({ action: A.CLOSE })); setTimeout(() => process.exit(0), 200); };
  // disconnected: a ConnectionData with only the device id, as the app stores and sends for a device it lost
  if (attached) putItem('ConnectionData', { DeviceId: DEVICE_ID }, () => publish('DEVICE_CONNECTION_CHANGED', encodeBody({ DeviceId: DEVICE_ID }), leave));
  else leave();
  setTimeout(() => process.exit(0), 2000);
}
process.on('SIGINT', shutdown);
process.on('SIGTERM', shutdown);
connect();
