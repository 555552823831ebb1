// Parse Server for the Brarator app, on PostgreSQL (PostGIS), listening on 127.0.0.1:1337/parse.
// Started by up.sh; it expects the database from up.sh (DATABASE_URI overrides it).
'use strict';

const fs = require('fs');
const path = require('path');

const dataDir = path.join(__dirname, 'data');
fs.mkdirSync(path.join(dataDir, 'files'), { recursive: true });
// The files adapter stores files under ./files of the working directory: data/files.
process.chdir(dataDir);
// Logs go to stdout only (up.sh sends them to run/parse-server.log), also while it loads.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';

// parse-server 7 always adds `email` to the public protected fields of _User, whatever the
// protectedFields option says (it merges its defaults in). The app queries _User by email as a
// client, so the default itself is emptied before the server reads it.
require('parse-server/lib/defaults').default.protectedFields = { _User: { '*': [] } };
const { ParseServer } = require('parse-server');

const port = 1337;
const url = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appName: 'Brarator',
  appId: 'brarator',
  clientKey: 'brarator-client-key',
  masterKey: process.env.PARSE_MASTER_KEY || 'brarator-master-key-local-only',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI || 'postgres://parse@127.0.0.1:5433/parse',
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: url,
  publicServerURL: url,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: { module: '@parse/fs-files-adapter' },
  emailAdapter: { module: path.join(__dirname, '..', 'stubs', 'mail', 'index.js') },
  // The app creates Message, Photo and Contact rows itself, reads other users' profiles, and
  // looks users up by email before asking for a password reset.
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  // Today's defaults of these two only print deprecation warnings; the app uses neither.
  encodeParseObjectInCloudFunction: true,
  enableInsecureAuthAdapters: false,
  logLevel: process.env.LOG_LEVEL || 'warn',
}).then(
  async () => {
    // Postgres refuses a query on a column that no row has written yet: the fields findUsers
    // filters on are added at the start, so a new install lists no models instead of failing.
    const schema = new Parse.Schema('_User');
    const { fields } = await schema.get();
    const wanted = { picture: 'File', location: 'GeoPoint', isAnonymous: 'Boolean', sex: 'String', account: 'String' };
    const missing = Object.keys(wanted).filter((name) => !fields[name]);
    missing.forEach((name) => schema.addField(name, wanted[name]));
    if (missing.length) await schema.update();
    console.log(`parse-server up at ${url}`);
  },
  (e) => {
    console.error(e);
    process.exit(1);
  }
);
