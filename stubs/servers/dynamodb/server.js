// Stands in for Amazon DynamoDB: dynalite (in memory) on 127.0.0.1 over TLS, with the app's tables from schema.json created
// at start through dynalite's own CreateTable API.
const fs = require('fs');
const https = require('https');
const path = require('path');
const dynalite = require('dynalite');

const port = Number(process.env.PORT || 4567);
const tlsDir = process.env.STANDIN_TLS_DIR;
const schema = JSON.parse(fs.readFileSync(path.join(__dirname, 'schema.json'), 'utf8'));

const server = dynalite({
  ssl: true,
  key: fs.readFileSync(path.join(tlsDir, 'standin-key.pem')),
  cert: fs.readFileSync(path.join(tlsDir, 'standin-cert.pem')),
  createTableMs: 0, deleteTableMs: 0, updateTableMs: 0,
});

// One DynamoDB JSON call (the JSON 1.0 protocol the SDK speaks) to the dynalite just started.
function call(action, body) {
  return new Promise((resolve, reject) => {
    const data = JSON.stringify(body);
    const req = https.request({
      host: '127.0.0.1', port, method: 'POST', path: '/',
      ca: fs.readFileSync(path.join(tlsDir, 'standin-cert.pem')),
      headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': 'DynamoDB_20120810.' + action,
        // dynalite checks only that a SigV4 header is present and well formed
        'Authorization': 'AWS4-HMAC-SHA256 Credential=local/20200101/us-east-1/dynamodb/aws4_request, SignedHeaders=host, Signature=0',
        'X-Amz-Date': '20200101T000000Z',
        'Content-Length': Buffer.byteLength(data),
      },
    }, res => {
      let out = '';
      res.on('data', c => { out += c; });
      res.on('end', () => (res.statusCode === 200 ? resolve(JSON.parse(out)) : reject(new Error(action + ': ' + out))));
    });
    req.on('error', reject);
    req.end(data);
  });
}

server.listen(port, '127.0.0.1', async err => {
  if (err) throw err;
  for (const table of schema.tables) {
    const request = { BillingMode: 'PAY_PER_REQUEST', ...table };
    await call('CreateTable', request);
    console.log('created table ' + table.TableName);
  }
  console.log('DynamoDB stand-in (dynalite) listening at https://127.0.0.1:' + port);
});
