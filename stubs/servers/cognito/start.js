// Stands in for the app's Amazon Cognito user pool: runs cognito-local over TLS on 127.0.0.1:9229 with the pool and
// app client that app/src/main/res/raw/awsconfiguration.json names.
const fs = require('fs');
const path = require('path');
const { USER_POOL_AWS_DEFAULTS } = require('cognito-local/lib/services/cognitoService');

const tlsDir = process.argv[2];
const appConfig = JSON.parse(fs.readFileSync(
  path.join(__dirname, '../../../app/src/main/res/raw/awsconfiguration.json'), 'utf-8')).CognitoUserPool.Default;

// cognito-local keeps its config and data in ./.cognito of its working folder.
const home = path.join(__dirname, '../.run/cognito');
fs.mkdirSync(path.join(home, '.cognito/db'), { recursive: true });
process.chdir(home);
fs.writeFileSync('.cognito/config.json', JSON.stringify({
  TokenConfig: { IssuerDomain: 'https://127.0.0.1:9229' },
  UserPoolDefaults: { UsernameAttributes: [] },
  ServerConfig: {
    hostname: '127.0.0.1', port: 9229, https: true,
    cert: path.join(tlsDir, 'standin-cert.pem'), key: path.join(tlsDir, 'standin-key.pem'),
  },
}, null, 2));

// The app's pool: e-mail addresses as plain user names (the app compares the signed-in user name with the e-mail),
// e-mail verified by a code, and the custom attribute "custom:verified_email" that ChangeEmailUtil writes.
const poolFile = `.cognito/db/${appConfig.PoolId}.json`;
if (!fs.existsSync(poolFile)) {
  fs.writeFileSync(poolFile, JSON.stringify({
    Users: {},
    Options: {
      ...USER_POOL_AWS_DEFAULTS,
      Id: appConfig.PoolId,
      Name: 'parvel',
      UsernameAttributes: [],
      AutoVerifiedAttributes: ['email'],
      SchemaAttributes: [...USER_POOL_AWS_DEFAULTS.SchemaAttributes, {
        Name: 'custom:verified_email', AttributeDataType: 'String', DeveloperOnlyAttribute: false,
        Mutable: true, Required: false, StringAttributeConstraints: { MinLength: '0', MaxLength: '2048' },
      }],
    },
  }, null, 2));
}
const clientsFile = '.cognito/db/clients.json';
const clients = fs.existsSync(clientsFile) ? JSON.parse(fs.readFileSync(clientsFile, 'utf-8')) : { Clients: {} };
if (!clients.Clients[appConfig.AppClientId]) {
  const now = new Date().toISOString();
  clients.Clients[appConfig.AppClientId] = {
    ClientId: appConfig.AppClientId,
    ClientName: 'parvel-android',
    ClientSecret: appConfig.AppClientSecret || undefined,
    UserPoolId: appConfig.PoolId,
    ExplicitAuthFlows: ['ALLOW_USER_PASSWORD_AUTH', 'ALLOW_REFRESH_TOKEN_AUTH'],
    CreationDate: now,
    LastModifiedDate: now,
  };
  fs.writeFileSync(clientsFile, JSON.stringify(clients, null, 2));
}

// What cognito-local lacks of the app's pool, added to its own target table before it starts:
// - GlobalSignOut (ChangePasswordUtil): drops the user's refresh tokens and revokes every access token issued before it.
// - ChangePassword with a wrong previous password: answered NotAuthorizedException, as the real pool does
//   (cognito-local answers InvalidPasswordException, which the real pool keeps for a new password that breaks the policy).
// - the pool's trigger answer ChangeEmailUtil's comments describe: an UpdateUserAttributes setting "email" and
//   "custom:verified_email" to the same address is stored, then answered with UserLambdaValidationException.
const jwt = require('jsonwebtoken');
const { Targets } = require('cognito-local/lib/targets/targets');
const { CognitoError, NotAuthorizedError } = require('cognito-local/lib/errors');
const tokenUser = async ({ cognito }, ctx, accessToken) => {
  const token = jwt.decode(accessToken);
  if (!token) return {};
  const userPool = await cognito.getUserPoolForClientId(ctx, token.client_id);
  return { token, userPool, user: await userPool.getUserByUsername(ctx, token.sub) };
};
Targets.GlobalSignOut = (services) => async (ctx, req) => {
  const { userPool, user } = await tokenUser(services, ctx, req.AccessToken);
  if (!user) throw new NotAuthorizedError();
  // Access tokens carry their issue time in whole seconds: wait for the next second, so that every token issued
  // before this sign-out is older than it and every token issued after is not.
  await new Promise((resolve) => setTimeout(resolve, 1000 - (Date.now() % 1000)));
  await userPool.saveUser(ctx, { ...user, RefreshTokens: [], SignedOutGloballyAt: Math.floor(Date.now() / 1000) });
  return {};
};
const changePassword = Targets.ChangePassword;
Targets.ChangePassword = (services) => async (ctx, req) => {
  const { user } = await tokenUser(services, ctx, req.AccessToken);
  if (user && req.PreviousPassword !== user.Password) throw new NotAuthorizedError('Incorrect username or password.');
  return changePassword(services)(ctx, req);
};
const updateUserAttributes = Targets.UpdateUserAttributes;
Targets.UpdateUserAttributes = (services) => async (ctx, req) => {
  const result = await updateUserAttributes(services)(ctx, req);
  const value = (name) => req.UserAttributes.find((a) => a.Name === name)?.Value;
  if (value('email') !== undefined && value('email') === value('custom:verified_email')) {
    throw new CognitoError('UserLambdaValidationException', 'CustomMessage failed: the address is already verified.');
  }
  return result;
};
for (const [name, target] of Object.entries(Targets)) {
  Targets[name] = (services) => async (ctx, req) => {
    if (req.AccessToken) {
      const { token, user } = await tokenUser(services, ctx, req.AccessToken);
      if (user?.SignedOutGloballyAt && token.iat < user.SignedOutGloballyAt) {
        throw new NotAuthorizedError('Access Token has been revoked');
      }
    }
    return target(services)(ctx, req);
  };
}

require('cognito-local/lib/bin/start');
