// Stands in for Google's Maps web services (geocode, place autocomplete/details, directions),
// answering under /maps/api/ from the invented place data in places.json.
const express = require('express');
const data = require('./places.json');

const places = data.places;

function distanceMeters(aLat, aLng, bLat, bLng) {
  const rad = Math.PI / 180;
  const dLat = (bLat - aLat) * rad;
  const dLng = (bLng - aLng) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(aLat * rad) * Math.cos(bLat * rad) * Math.sin(dLng / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}

function parseLatLng(text) {
  const parts = String(text || '').split(',');
  if (parts.length !== 2) return null;
  const lat = parseFloat(parts[0]);
  const lng = parseFloat(parts[1]);
  if (isNaN(lat) || isNaN(lng)) return null;
  return { lat, lng };
}

function formattedAddress(p) {
  return `${p.address}, ${p.locality}, ${data.state} ${p.zip}, USA`;
}

function addressComponents(p) {
  const components = [];
  const match = /^(\d+)\s+(.+)$/.exec(p.address);
  if (match) {
    components.push({ long_name: match[1], short_name: match[1], types: ['street_number'] });
    components.push({ long_name: match[2], short_name: match[2], types: ['route'] });
  }
  components.push({ long_name: p.neighborhood, short_name: p.neighborhood, types: ['neighborhood', 'political'] });
  components.push({ long_name: p.locality, short_name: p.locality, types: ['locality', 'political'] });
  components.push({ long_name: data.state, short_name: data.state, types: ['administrative_area_level_1', 'political'] });
  components.push({ long_name: data.country, short_name: data.country, types: ['country', 'political'] });
  components.push({ long_name: p.zip, short_name: p.zip, types: ['postal_code'] });
  return components;
}

function placeResult(p) {
  const isHome = p.name === p.address;
  return {
    place_id: p.place_id,
    name: p.name,
    formatted_address: formattedAddress(p),
    vicinity: `${p.address}, ${p.locality}`,
    geometry: { location: { lat: p.lat, lng: p.lng }, location_type: 'ROOFTOP' },
    address_components: addressComponents(p),
    types: isHome ? ['street_address'] : ['establishment', 'point_of_interest'],
  };
}

// A zip code answers as one area: the middle of its places, named after its locality.
function zipResult(zip) {
  const inZip = places.filter(p => p.zip === zip);
  if (inZip.length === 0) return null;
  const lat = inZip.reduce((s, p) => s + p.lat, 0) / inZip.length;
  const lng = inZip.reduce((s, p) => s + p.lng, 0) / inZip.length;
  const locality = inZip[0].locality;
  return {
    place_id: 'pogo-zip-' + zip,
    name: zip,
    formatted_address: `${locality}, ${data.state} ${zip}, USA`,
    geometry: { location: { lat, lng }, location_type: 'APPROXIMATE' },
    address_components: [
      { long_name: zip, short_name: zip, types: ['postal_code'] },
      { long_name: locality, short_name: locality, types: ['locality', 'political'] },
      { long_name: data.state, short_name: data.state, types: ['administrative_area_level_1', 'political'] },
      { long_name: data.country, short_name: data.country, types: ['country', 'political'] },
    ],
    types: ['postal_code'],
  };
}

// Every word of the text must appear in the place's name, address, neighborhood, locality or zip.
function search(text) {
  const words = String(text || '').toLowerCase().split(/[\s,]+/).filter(w => w.length > 0);
  if (words.length === 0) return [];
  const found = places.filter(p => {
    const hay = [p.name, p.address, p.neighborhood, p.locality, data.state, p.zip].join(' ').toLowerCase();
    return words.every(w => hay.includes(w));
  });
  // Places whose own name holds every word come first.
  const inName = p => words.every(w => p.name.toLowerCase().includes(w));
  return found.filter(inName).concat(found.filter(p => !inName(p)));
}

function byDistance(list, from) {
  return list.slice().sort((a, b) => distanceMeters(from.lat, from.lng, a.lat, a.lng) - distanceMeters(from.lat, from.lng, b.lat, b.lng));
}

function nearest(point) {
  return byDistance(places, point)[0];
}

// Google's encoded polyline format (what PolyUtil.decode reads).
function encodePolyline(points) {
  let out = '';
  let prevLat = 0;
  let prevLng = 0;
  const encode = value => {
    let v = value < 0 ? ~(value << 1) : value << 1;
    let s = '';
    while (v >= 0x20) {
      s += String.fromCharCode((0x20 | (v & 0x1f)) + 63);
      v >>= 5;
    }
    return s + String.fromCharCode(v + 63);
  };
  for (const pt of points) {
    const lat = Math.round(pt.lat * 1e5);
    const lng = Math.round(pt.lng * 1e5);
    out += encode(lat - prevLat) + encode(lng - prevLng);
    prevLat = lat;
    prevLng = lng;
  }
  return out;
}

// A point is "lat,lng", a place id, or text matched against the places.
function resolvePoint(text) {
  const latLng = parseLatLng(text);
  if (latLng) return { location: latLng, address: formattedAddress(nearest(latLng)) };
  const zip = zipResult(String(text || '').trim());
  if (zip) return { location: zip.geometry.location, address: zip.formatted_address };
  const id = String(text || '').replace(/^place_id:/, '');
  const p = places.find(x => x.place_id === id) || search(text)[0];
  if (p) return { location: { lat: p.lat, lng: p.lng }, address: formattedAddress(p) };
  return null;
}

// Streets here run on a grid: the route goes along the latitude, then the longitude, in two steps.
function routePoints(a, b) {
  const points = [a];
  const steps = 2;
  for (let i = 1; i <= steps; i++) {
    const lat = a.lat + (b.lat - a.lat) * i / steps;
    const prevLng = a.lng + (b.lng - a.lng) * (i - 1) / steps;
    const lng = a.lng + (b.lng - a.lng) * i / steps;
    points.push({ lat, lng: prevLng });
    points.push({ lat, lng });
  }
  return points;
}

function distanceText(meters) {
  return (meters / 1609.344).toFixed(1) + ' mi';
}

function durationText(seconds) {
  const mins = Math.max(1, Math.round(seconds / 60));
  return mins + (mins === 1 ? ' min' : ' mins');
}

const router = express.Router();

router.get('/geocode/json', (req, res) => {
  let results = [];
  if (req.query.latlng) {
    const point = parseLatLng(req.query.latlng);
    if (point) results = [placeResult(nearest(point))];
  } else if (req.query.address) {
    const text = String(req.query.address).trim();
    const zip = /^\d{5}$/.test(text) ? zipResult(text) : null;
    if (zip) {
      results = [zip];
    } else {
      results = search(text).map(placeResult);
    }
  }
  res.json({ results, status: results.length ? 'OK' : 'ZERO_RESULTS' });
});

router.get('/place/details/json', (req, res) => {
  const id = req.query.placeid || req.query.place_id;
  const p = places.find(x => x.place_id === id);
  let result = p ? placeResult(p) : null;
  if (!result && /^pogo-zip-/.test(id || '')) result = zipResult(id.substring('pogo-zip-'.length));
  if (!result) {
    res.json({ html_attributions: [], status: 'NOT_FOUND' });
    return;
  }
  res.json({ html_attributions: [], result, status: 'OK' });
});

router.get('/place/autocomplete/json', (req, res) => {
  let list = search(req.query.input);
  const location = parseLatLng(req.query.location);
  if (location) list = byDistance(list, location);
  const predictions = list.slice(0, 5).map(p => {
    // A home's name is its address, so it is not repeated.
    const secondary = (p.name === p.address ? '' : `${p.address}, `) + `${p.locality}, ${data.state}, USA`;
    return {
      description: `${p.name}, ${secondary}`,
      place_id: p.place_id,
      structured_formatting: { main_text: p.name, secondary_text: secondary },
      types: placeResult(p).types,
    };
  });
  res.json({ predictions, status: predictions.length ? 'OK' : 'ZERO_RESULTS' });
});

router.get('/directions/json', (req, res) => {
  const origin = resolvePoint(req.query.origin);
  const destination = resolvePoint(req.query.destination);
  if (!origin || !destination) {
    res.json({ geocoded_waypoints: [], routes: [], status: 'NOT_FOUND' });
    return;
  }
  const points = routePoints(origin.location, destination.location);
  let meters = 0;
  for (let i = 1; i < points.length; i++) {
    meters += distanceMeters(points[i - 1].lat, points[i - 1].lng, points[i].lat, points[i].lng);
  }
  // About 25 mph through town.
  const seconds = Math.round(meters / 11.2);
  const lats = points.map(p => p.lat);
  const lngs = points.map(p => p.lng);
  res.json({
    geocoded_waypoints: [],
    routes: [{
      bounds: {
        northeast: { lat: Math.max(...lats), lng: Math.max(...lngs) },
        southwest: { lat: Math.min(...lats), lng: Math.min(...lngs) },
      },
      legs: [{
        distance: { text: distanceText(meters), value: Math.round(meters) },
        duration: { text: durationText(seconds), value: seconds },
        start_address: origin.address,
        end_address: destination.address,
        start_location: origin.location,
        end_location: destination.location,
        steps: [],
      }],
      overview_polyline: { points: encodePolyline(points) },
      summary: '',
      warnings: [],
      waypoint_order: [],
    }],
    status: 'OK',
  });
});

module.exports = router;
