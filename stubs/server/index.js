// Stands in for the app's hosted Parse backend (parse-server on PostgreSQL, mounted at /parse) and
// for Google's Maps web services (mounted at /maps/api/), both on http://127.0.0.1:1337.
const path = require('path');
// Log to stdout only (start.sh sends it to server.log): parse-server reads this when loaded.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const phoneAuth = require('./phone-auth');
const maps = require('./maps');

// The files adapter keeps files under ./files of the working directory.
process.chdir(__dirname);

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

// Stands in for the push service: a push to installations with a device token is logged and goes nowhere.
const pushAdapter = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    console.log(`PUSH to ${installations.length} installation(s): ${JSON.stringify(body.data)}`);
    return Promise.resolve(installations.map(installation => ({
      device: { deviceToken: installation.deviceToken, deviceType: installation.deviceType },
      transmitted: true,
    })));
  },
};

const server = new ParseServer({
  appId: 'pogo',
  clientKey: 'pogo-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'pogo-master-key',
  serverURL,
  publicServerURL: serverURL,
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/pogo',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  push: { adapter: pushAdapter },
  auth: { phone: { module: phoneAuth.adapter } },
  // What the Parse Android SDK 1.17.3 expects of a server: it creates classes as it saves them,
  // and users are publicly readable.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  logsFolder: null,
});

async function main() {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.use('/maps/api', maps);
  app.listen(port, '127.0.0.1', () => {
    console.log(`Pogo server listening on ${serverURL}`);
  });
}

main().catch(error => {
  console.error(error);
  process.exit(1);
});
