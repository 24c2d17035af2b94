// Stands in for Amazon SNS: the query-protocol Publish the app's AmazonSNSClient sends (utils/aws/AWSSNSUtil.kt), over TLS on
// 127.0.0.1 (see ../tls.sh). Each published message is appended as one JSON line to ../.run/sns-messages.jsonl.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const port = Number(process.env.PORT || 4575);
const tlsDir = process.env.STANDIN_TLS_DIR;
const messagesFile = process.env.SNS_MESSAGES_FILE || path.join(__dirname, '..', '.run', 'sns-messages.jsonl');
const xmlns = 'http://sns.amazonaws.com/doc/2010-03-31/';

const escapeXml = s => String(s).replace(/[<>&'"]/g, c => ({ '<': '&lt;', '>': '&gt;', '&': '&amp;', "'": '&apos;', '"': '&quot;' }[c]));

function errorXml(code, message, requestId) {
  return `<ErrorResponse xmlns="${xmlns}"><Error><Type>Sender</Type><Code>${code}</Code>` +
    `<Message>${escapeXml(message)}</Message></Error><RequestId>${requestId}</RequestId></ErrorResponse>`;
}

function publish(params, requestId) {
  if (!params.get('TargetArn')) return [400, errorXml('InvalidParameter', 'Invalid parameter: TargetArn Reason: no value for required parameter', requestId)];
  if (!params.get('Message')) return [400, errorXml('InvalidParameter', 'Invalid parameter: Empty message', requestId)];
  const messageId = crypto.randomUUID();
  const record = { TargetArn: params.get('TargetArn'), Subject: params.get('Subject'), Message: params.get('Message') };
  fs.mkdirSync(path.dirname(messagesFile), { recursive: true });
  fs.appendFileSync(messagesFile, JSON.stringify(record) + '\n');
  return [200, `<PublishResponse xmlns="${xmlns}"><PublishResult><MessageId>${messageId}</MessageId></PublishResult>` +
    `<ResponseMetadata><RequestId>${requestId}</RequestId></ResponseMetadata></PublishResponse>`];
}

const server = https.createServer({
  key: fs.readFileSync(path.join(tlsDir, 'standin-key.pem')),
  cert: fs.readFileSync(path.join(tlsDir, 'standin-cert.pem')),
}, (req, res) => {
  let body = '';
  req.setEncoding('utf8');
  req.on('data', c => { body += c; });
  req.on('end', () => {
    const requestId = crypto.randomUUID();
    const params = new URLSearchParams(body);
    for (const [k, v] of new URL(req.url, 'https://127.0.0.1').searchParams) if (!params.has(k)) params.set(k, v);
    const action = params.get('Action');
    const [status, xml] = action === 'Publish'
      ? publish(params, requestId)
      : [400, errorXml('InvalidAction', `The action ${action} is not valid for this endpoint.`, requestId)];
    console.log(`${new Date().toISOString()} ${action} -> ${status}`);
    res.writeHead(status, { 'Content-Type': 'text/xml', 'x-amzn-RequestId': requestId });
    res.end(xml);
  });
});

server.listen(port, '127.0.0.1', () => console.log('SNS stand-in listening at https://127.0.0.1:' + port + ', messages in ' + messagesFile));
