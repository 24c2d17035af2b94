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

require('cognito-local/lib/bin/start');
