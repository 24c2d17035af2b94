// Stands in for the SNTP time source TrueTime asks at the app's start: an SNTP server (RFC 4330) on 127.0.0.1:123/udp that
// answers with this machine's clock. Its clock can be set apart from the phone's: the whole milliseconds in
// stubs/servers/.run/sntp-offset-ms, read at each request, are added to it.
const dgram = require('dgram');
const fs = require('fs');
const path = require('path');

const offsetFile = path.join(__dirname, '../.run/sntp-offset-ms');
const NTP_TO_UNIX_SECONDS = 2208988800;

function clock() {
  const offset = fs.existsSync(offsetFile) ? Number(fs.readFileSync(offsetFile, 'utf-8').trim()) || 0 : 0;
  return Date.now() + offset;
}

function writeTimestamp(buf, at, unixMs) {
  buf.writeUInt32BE(Math.floor(unixMs / 1000) + NTP_TO_UNIX_SECONDS, at);
  buf.writeUInt32BE(Math.floor(((unixMs % 1000) / 1000) * 0x100000000), at + 4);
}

const server = dgram.createSocket('udp4');
server.on('message', (request, peer) => {
  if (request.length < 48 || (request[0] & 7) !== 3) return; // client requests only
  const received = clock();
  const answer = Buffer.alloc(48);
  answer[0] = (request[0] & 0x38) | 4; // LI 0, the client's version, mode 4 (server)
  answer[1] = 1; // stratum 1: a primary reference
  answer[2] = request[2];
  answer[3] = 0xec; // precision 2^-20 s
  answer.write('LOCL', 12, 'ascii'); // reference identifier: the local clock
  writeTimestamp(answer, 16, received);
  request.copy(answer, 24, 40, 48); // originate = the client's transmit timestamp
  writeTimestamp(answer, 32, received);
  writeTimestamp(answer, 40, clock());
  server.send(answer, peer.port, peer.address);
});
server.bind(123, '127.0.0.1', () => console.log('SNTP stand-in on 127.0.0.1:123/udp'));
