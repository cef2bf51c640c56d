// Stands in for the data the app's hosted backend already held: its classes, the ParseConfig keys
// the app reads and the stock group Themes. Idempotent; run by start.sh with the master key.
const zlib = require('zlib');

const base = 'http://127.0.0.1:1337/parse';
const headers = {
  'X-Parse-Application-Id': 'pogo',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'pogo-master-key',
};

async function call(method, path, body, contentType) {
  const response = await fetch(base + path, {
    method,
    headers: { ...headers, 'Content-Type': contentType || 'application/json' },
    body: body === undefined ? undefined : (contentType ? body : JSON.stringify(body)),
  });
  const json = await response.json();
  if (!response.ok) throw new Error(`${method} ${path}: ${JSON.stringify(json)}`);
  return json;
}

// AndroidMinVersion is below the app's versionName (1.0); rideUpdateInterval is in seconds; the
// search radii are in miles.
const config = {
  AndroidMinVersion: 0.9,
  rideUpdateInterval: 10,
  userSearchRadius: 20,
  groupSearchRadius: 20,
  groupSuggestionCount: 5,
};

// Stock themes have no `group`; color is hex without '#'. "school" is the one the app puts first.
const themes = [
  { name: 'school', color: '2E86DE' },
  { name: 'sports', color: '27AE60' },
  { name: 'neighborhood', color: 'F39C12' },
  { name: 'church', color: '8E44AD' },
  { name: 'scouts', color: '16A085' },
  { name: 'music', color: 'E74C3C' },
  { name: 'dance', color: 'D35400' },
  { name: 'swim', color: '00A8CC' },
];

// A plain square PNG of one color, used as the theme's picture.
function solidPng(hex, size) {
  const crcTable = [];
  for (let n = 0; n < 256; n++) {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    crcTable[n] = c >>> 0;
  }
  const crc = buf => {
    let c = 0xffffffff;
    for (const b of buf) c = crcTable[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
  };
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const sum = Buffer.alloc(4);
    sum.writeUInt32BE(crc(body));
    return Buffer.concat([len, body, sum]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(size, 0);
  header.writeUInt32BE(size, 4);
  header[8] = 8; // bit depth
  header[9] = 2; // RGB
  const rgb = [0, 2, 4].map(i => parseInt(hex.substring(i, i + 2), 16));
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set(rgb, 1 + x * 3);
  const raw = Buffer.concat(Array(size).fill(row));
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(raw)),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

// The classes and fields the app and the cloud code write (schema.json), made before any request:
// PostgreSQL's adapter can fail a save that adds a field while another request adds fields too.
async function ensureSchema() {
  const wanted = require('./schema.json');
  const { results } = await call('GET', '/schemas');
  for (const className of Object.keys(wanted)) {
    const existing = results.find(schema => schema.className === className);
    const fields = {};
    for (const [name, type] of Object.entries(wanted[className])) {
      if (!existing || !existing.fields[name]) fields[name] = type;
    }
    if (!existing) await call('POST', `/schemas/${className}`, { className, fields });
    else if (Object.keys(fields).length) await call('PUT', `/schemas/${className}`, { className, fields });
  }
}

async function seed() {
  await call('PUT', '/config', { params: config });

  await ensureSchema();
  const where = encodeURIComponent(JSON.stringify({ group: { $exists: false } }));
  const { results } = await call('GET', `/classes/Theme?where=${where}&limit=1000`);
  for (const theme of themes) {
    const row = results.find(r => r.name === theme.name);
    // Files live in this checkout's files/ folder, the rows in the machine's database: a row
    // whose picture is not served here gets a new one.
    if (row && row.picture && (await fetch(row.picture.url)).ok) continue;
    const file = await call('POST', `/files/${theme.name}.png`, solidPng(theme.color, 64), 'image/png');
    const fields = {
      name: theme.name,
      color: theme.color,
      picture: { __type: 'File', name: file.name, url: file.url },
    };
    if (row) {
      await call('PUT', `/classes/Theme/${row.objectId}`, fields);
    } else {
      await call('POST', '/classes/Theme', fields);
    }
  }
  console.log('Seeded config and ' + themes.length + ' stock themes.');
}

seed().catch(error => {
  console.error(error);
  process.exit(1);
});
