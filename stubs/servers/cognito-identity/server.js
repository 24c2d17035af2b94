// Stands in for Amazon Cognito Identity (JSON 1.1, X-Amz-Target AWSCognitoIdentityService.*): GetId,
// GetCredentialsForIdentity and GetOpenIdToken, as the AWS SDK's credentials provider calls them, on 127.0.0.1:9230 (TLS).
// An identity id is kept per pool and login (provider name + the token's "sub"); one without logins is a guest identity.
const crypto = require('crypto');
const fs = require('fs');
const https = require('https');
const path = require('path');

const tlsDir = process.argv[2];
const identities = new Map(); // identity id -> { poolId, logins: Set of "provider/sub" }
const byLogin = new Map();    // "poolId|provider/sub" -> identity id
const secret = crypto.randomBytes(32); // signs GetOpenIdToken's tokens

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
    if (claims.exp && claims.exp * 1000 < Date.now()) {
      throw { type: 'NotAuthorizedException', message: 'Invalid login token. Token expired.' };
    }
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
    identities.set(id, { poolId: req.IdentityPoolId, logins: new Set() });
  }
  for (const k of keys) {
    byLogin.set(`${req.IdentityPoolId}|${k}`, id);
    identities.get(id).logins.add(k);
  }
  return { IdentityId: id };
}

// The identity must exist, and an identity that has logins is only served to a caller showing one of them.
function checkIdentity(req) {
  const identity = identities.get(req.IdentityId);
  if (!identity) throw { type: 'ResourceNotFoundException', message: `Identity '${req.IdentityId}' not found.` };
  const keys = loginKeys(req.Logins);
  if (identity.logins.size > 0 && !keys.some((k) => identity.logins.has(k))) {
    throw { type: 'NotAuthorizedException', message: 'Logins don\'t match. Please include at least one valid login for this identity.' };
  }
  for (const k of keys) {
    byLogin.set(`${identity.poolId}|${k}`, req.IdentityId);
    identity.logins.add(k);
  }
  return identity;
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

function getOpenIdToken(req) {
  checkIdentity(req);
  const now = Math.floor(Date.now() / 1000);
  const part = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const body = `${part({ alg: 'HS256', typ: 'JWT' })}.${part({
    iss: 'https://127.0.0.1:9230', sub: req.IdentityId, aud: identities.get(req.IdentityId).poolId,
    amr: [identities.get(req.IdentityId).logins.size ? 'authenticated' : 'unauthenticated'], iat: now, exp: now + 600,
  })}`;
  const signature = crypto.createHmac('sha256', secret).update(body).digest('base64url');
  return { IdentityId: req.IdentityId, Token: `${body}.${signature}` };
}
const operations = {
  'AWSCognitoIdentityService.GetId': getId,
  'AWSCognitoIdentityService.GetCredentialsForIdentity': getCredentialsForIdentity,
  'AWSCognitoIdentityService.GetOpenIdToken': getOpenIdToken,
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
