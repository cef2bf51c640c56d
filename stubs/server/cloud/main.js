// Stands in for the app's missing cloud code entry point: loads the phone sign-in functions, then
// every other .js file in this folder (each holds its own cloud functions and triggers).
const fs = require('fs');
const path = require('path');

require('./auth.js');

fs.readdirSync(__dirname)
  .filter(name => name.endsWith('.js') && name !== 'main.js' && name !== 'auth.js')
  .sort()
  .forEach(name => require(path.join(__dirname, name)));
