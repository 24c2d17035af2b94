// Stands in for Amazon Cognito Identity (JSON 1.1, X-Amz-Target AWSCognitoIdentityService.*): GetId
// and GetCredentialsForIdentity, as the AWS SDK's credentials provider calls them, on 127.0.0.1:9230 (TLS).
// An identity id is kept per pool and login (provider name + the token's "sub"); one without logins is a guest identity.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const tlsDir = process.argv[2];
const identities = new Map(); // identity id -> pool id
const byLogin = new Map();    // "poolId|provider/sub" -> identity id

function fail(res, status, type, message) {
  res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1' });
  res.end(JSON.stringify({ __type: type, message }));
}

// "provider/sub" for each login; the token is a JWT whose payload names the user.
function loginKeys(logins) {
  return Object.entries(logins || {}).map(([provider, token]) => {
    let claims;
    try {
      claims = JSON.parse(Buffer.from(String(token).split('.')[1], 'base64url').toString('utf-8'));
    } catch (e) {
      throw { type: 'NotAuthorizedException', message: `Invalid login token for ${provider}` };
    }
    if (!claims.sub) throw { type: 'NotAuthorizedException', message: `Invalid login token for ${provider}` };
    return `${provider}/${claims.sub}`;
  });
}

function region(poolId) {
  return String(poolId).split(':')[0];
}

// The identity of the logins (a new one on first sight), or a new guest identity when there are none.
function getId(req) {
  if (!req.IdentityPoolId) throw { type: 'InvalidParameterException', message: 'IdentityPoolId is required' };
  const keys = loginKeys(req.Logins);
  let id = keys.map((k) => byLogin.get(`${req.IdentityPoolId}|${k}`)).find(Boolean);
  if (!id) {
    id = `${region(req.IdentityPoolId)}:${crypto.randomUUID()}`;
    identities.set(id, req.IdentityPoolId);
  }
  for (const k of keys) byLogin.set(`${req.IdentityPoolId}|${k}`, id);
  return { IdentityId: id };
}

// The identity must exist; the logins shown are linked to it.
function checkIdentity(req) {
  const poolId = identities.get(req.IdentityId);
  if (!poolId) throw { type: 'ResourceNotFoundException', message: `Identity '${req.IdentityId}' not found.` };
  for (const k of loginKeys(req.Logins)) byLogin.set(`${poolId}|${k}`, req.IdentityId);
}

const randomKey = (bytes) => crypto.randomBytes(bytes).toString('base64').replace(/[^A-Za-z0-9]/g, '');

function getCredentialsForIdentity(req) {
  checkIdentity(req);
  return {
    IdentityId: req.IdentityId,
    Credentials: {
      AccessKeyId: `ASIA${crypto.randomBytes(8).toString('hex').toUpperCase()}`,
      SecretKey: randomKey(30),
      SessionToken: randomKey(96),
      Expiration: Math.floor(Date.now() / 1000) + 3600,
    },
  };
}

const operations = {
  'AWSCognitoIdentityService.GetId': getId,
  'AWSCognitoIdentityService.GetCredentialsForIdentity': getCredentialsForIdentity,
};

https.createServer({
  cert: fs.readFileSync(path.join(tlsDir, 'standin-cert.pem')),
  key: fs.readFileSync(path.join(tlsDir, 'standin-key.pem')),
}, (req, res) => {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    const target = req.headers['x-amz-target'];
    const op = operations[target];
    if (!op) return fail(res, 400, 'UnknownOperationException', `Unsupported operation ${target}`);
    try {
      const out = op(JSON.parse(body || '{}'));
      res.writeHead(200, { 'Content-Type': 'application/x-amz-json-1.1' });
      res.end(JSON.stringify(out));
    } catch (e) {
      if (!e.type) throw e;
      fail(res, 400, e.type, e.message);
    }
  });
}).listen(9230, '127.0.0.1', () => console.log('Cognito Identity stand-in on https://127.0.0.1:9230'));
