// Stands in for Amazon S3: s3rver on 127.0.0.1 with the bucket named by S3QoSBucketName in the app's awsconfiguration.json,
// behind a small front that decodes the SDK's aws-chunked (STREAMING-AWS4-HMAC-SHA256-PAYLOAD) PutObject bodies, which
// s3rver 3.7.1 would otherwise store with their chunk framing.
const fs = require('fs');
const http = require('http');
const path = require('path');
const S3rver = require('s3rver');
const AWSAccount = require('s3rver/lib/models/account');

const port = Number(process.env.PORT || 4569);
const config = JSON.parse(fs.readFileSync(
  path.join(__dirname, '..', '..', '..', 'app', 'src', 'main', 'res', 'raw', 'awsconfiguration.json'), 'utf8'));
const bucket = config.S3QoSBucketName;

// The app signs with the temporary keys the Cognito identity stand-in hands out, which s3rver cannot know in advance;
// s3rver does not check SigV4 signatures anyway, so every access key id is taken as its one local account.
const lookup = AWSAccount.registry.get.bind(AWSAccount.registry);
AWSAccount.registry.get = id => lookup(id) || AWSAccount.DUMMY_ACCOUNT;

// aws-chunked body: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ... ending with a 0-size chunk.
function decodeChunked(buf) {
  const parts = [];
  let pos = 0;
  for (;;) {
    const eol = buf.indexOf('\r\n', pos);
    if (eol < 0) throw new Error('bad aws-chunked body');
    const size = parseInt(buf.toString('latin1', pos, eol).split(';')[0], 16);
    if (!size) return Buffer.concat(parts);
    parts.push(buf.subarray(eol + 2, eol + 2 + size));
    pos = eol + 2 + size + 2;
  }
}

new S3rver({
  address: '127.0.0.1',
  port: 0,
  silent: true,
  directory: path.join(__dirname, '..', '.run', 's3-data'),
  vhostBuckets: false,
  configureBuckets: [{ name: bucket, configs: [] }],
}).run().then(({ port: innerPort }) => {
  http.createServer((req, res) => {
    const body = [];
    req.on('data', c => body.push(c));
    req.on('end', () => {
      let data = Buffer.concat(body);
      const headers = { ...req.headers };
      if (headers['x-amz-content-sha256'] === 'STREAMING-AWS4-HMAC-SHA256-PAYLOAD') {
        data = decodeChunked(data);
        headers['content-length'] = String(data.length);
        delete headers['x-amz-decoded-content-length'];
        const enc = (headers['content-encoding'] || '').split(',').map(s => s.trim()).filter(s => s && s !== 'aws-chunked');
        if (enc.length) headers['content-encoding'] = enc.join(','); else delete headers['content-encoding'];
      }
      const inner = http.request({ host: '127.0.0.1', port: innerPort, method: req.method, path: req.url, headers }, innerRes => {
        res.writeHead(innerRes.statusCode, innerRes.headers);
        innerRes.pipe(res);
      });
      inner.on('error', e => { res.writeHead(502); res.end(String(e)); });
      inner.end(data);
      console.log(`${new Date().toISOString()} ${req.method} ${req.url}`);
    });
  }).listen(port, '127.0.0.1', () => console.log(`S3 stand-in (s3rver) listening at http://127.0.0.1:${port}, bucket ${bucket}`));
});
