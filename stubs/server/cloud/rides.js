// Stands in for the app's missing cloud code for rides and route posts: the Ride triggers (type,
// status, parent, segments, date/time of segments), the Route trigger (driver), and GetRideData,
// GetBatchRideData, OfferRide, InviteToRide, CancelRide, RideSetFull, StartRide, EndRide,
// UpdateRideLocation, AcceptRideDriverRequest, RejectRideDriverRequest, RejectRideInvite,
// GetMatches, FindDriver. Pushes go to parse-server, which records each in _PushStatus.
//
// Ride: type 0 = ride, 1 = segment (one child's seat: children[0], parent = the child's parent,
// ride = its Ride). Ride status: 0 no driver, 1 driver set, 2 started, 3 complete, 4 canceled.
// Segment status: 0 pending (needs the driver's approval), 1 approved, 2 picked up, 3 dropped off,
// 4 canceled. Ride.segments, groups, invites, parent, driver, full and currentLocation are set here.
const notify = require('./lib/notify');
const M = { useMasterKey: true };

const idOf = (o) => (o ? o.id : undefined);
const same = (a, b) => !!a && !!b && a.id === b.id;
const fail = (message) => { throw new Parse.Error(Parse.Error.SCRIPT_FAILED, message); };
const ptr = (className, objectId) => Parse.Object.fromJSON({ className, objectId });
const RIDE_INCLUDES = ['driver', 'parent', 'segments', 'segments.children', 'segments.parent', 'invites'];

const PUSH_TEXT = {
    3: 'has requested a ride from you', 4: 'invited you to a ride', 5: 'made a change to ride',
    10: 'joined ride', 11: 'declined invitation to ride', 23: 'offered to drive', 24: 'removed a rider from ride',
    25: 'Driver needed for ride', 26: 'is on the way to get your rider', 27: 'picked up your rider',
    28: 'dropped off your rider', 29: 'Ride full! Your rider is not in', 30: 'reopened the ride',
    31: 'added a rider to ride', 32: 'canceled ride',
};

// One Notification row per user (ids or users; the sender and repeats are skipped), then one push.
async function tell(users, from, type, target, extra = {}) {
    const ids = [...new Set(users.filter(Boolean).map((u) => (typeof u === 'string' ? u : u.id)))]
        .filter((id) => !from || id !== from.id);
    for (const user of ids) {
        await notify(Object.assign({ type, user, fromUser: from, objects: [ptr(target.className, target.id)] }, extra));
    }
    if (ids.length && !extra.noPush) {
        const title = target.get('title') ? ': ' + target.get('title') : '';
        const name = from && type !== 25 && type !== 29 ? from.get('firstName') + ' ' : '';
        const where = new Parse.Query(Parse.Installation).containedIn('user', ids.map((id) => ptr('_User', id)));
        await Parse.Push.send({ where, data: { alert: name + PUSH_TEXT[type] + title,
            objectClass: target.className, objectId: target.id } }, M).catch((e) => console.log('push:', e.message));
    }
}

// The Ride (type 0) with its segments, drivers and riders loaded.
function loadRide(objectId) {
    return new Parse.Query('Ride').include(RIDE_INCLUDES).get(objectId, M);
}

// A Ride or segment id -> {ride, segment}; segment is null for a ride id.
async function loadRideOrSegment(objectId) {
    const obj = await new Parse.Query('Ride').get(objectId, M);
    if (obj.get('type') === 1) return { segment: obj, ride: await loadRide(obj.get('ride').id) };
    return { segment: null, ride: await loadRide(objectId) };
}

const segmentsOf = (ride) => (ride.get('segments') || []).filter((s) => s instanceof Parse.Object && s.isDataAvailable());

// Everyone with a part in the ride: the organiser, the driver and each rider's parent.
function participants(ride) {
    return [ride.get('parent'), ride.get('driver')].concat(segmentsOf(ride).map((s) => s.get('parent')));
}

function mustDrive(ride, user) {
    if (!same(ride.get('driver'), user)) fail('Only the driver of this ride can do this.');
}

// Pending (status 0) notifications of these types about the ride -> the given status.
async function closeActions(ride, types, status, user) {
    const q = new Parse.Query('Notification').equalTo('objects', ride).equalTo('status', 0).containedIn('type', types);
    if (user) q.equalTo('user', user);
    const rows = await q.find(M);
    rows.forEach((n) => n.set({ status, read: true }));
    await Parse.Object.saveAll(rows, M);
}

// The wire form of a result (what a Parse.Object or a list of them encodes to), with the
// sign-in data and e-mail of included _User objects left out.
function clean(value) {
    const json = JSON.parse(JSON.stringify(Parse._encode(value)));
    (function strip(node) {
        if (Array.isArray(node)) return node.forEach(strip);
        if (!node || typeof node !== 'object') return;
        if (node.className === '_User') { delete node.authData; delete node.email; }
        Object.values(node).forEach(strip);
    })(json);
    return json;
}

// The caller takes the driver's seat: status 1, the caller's own riders approved, driver requests
// and the caller's invite closed, the others told.
async function offer(ride, me) {
    if (ride.get('status') >= 2) fail('This ride has already started, ended or been canceled.');
    if (ride.get('driver') && !same(ride.get('driver'), me)) fail('This ride already has a driver.');
    if (same(ride.get('driver'), me)) return;
    ride.set('driver', me);
    ride.set('status', 1);
    await ride.save(null, M);
    const mine = segmentsOf(ride).filter((s) => same(s.get('parent'), me) && s.get('status') === 0);
    mine.forEach((s) => s.set('status', 1));
    await Parse.Object.saveAll(mine, M);
    await closeActions(ride, [3, 4], 1, me);
    await closeActions(ride, [3], 2);
    await tell(participants(ride), me, 10, ride);
}

// ---- Triggers -----------------------------------------------------------------------------

Parse.Cloud.beforeSave('Ride', async (request) => {
    const r = request.object;
    if (request.original) return;
    if (r.get('type') === undefined) r.set('type', 0);
    if (!r.get('parent') && request.user) r.set('parent', request.user);
    // The app's rides query matches "segments" against a segment query; with no matching segment
    // the PostgreSQL adapter asks for "segments IS NULL", so a ride always holds a list.
    if (r.get('type') === 0 && !r.get('segments')) r.set('segments', []);
    // A new segment takes its ride's title (the app names segment notifications by it) and is
    // approved at once when its parent drives the ride.
    if (r.get('type') === 1 && r.get('ride')) {
        const ride = await new Parse.Query('Ride').get(r.get('ride').id, M);
        if (!r.get('title')) r.set('title', ride.get('title'));
        if (r.get('status') === undefined) r.set('status', same(ride.get('driver'), r.get('parent')) ? 1 : 0);
    }
    if (r.get('status') === undefined) r.set('status', 0);
});

Parse.Cloud.afterSave('Ride', async (request) => {
    const r = request.object, before = request.original, me = request.user;
    if (r.get('type') === 1) {
        // A segment is listed in its ride's "segments" (and leaves the ride it was moved from).
        const ride = r.get('ride'), old = before && before.get('ride');
        if (old && ride && old.id !== ride.id) {
            const o = ptr('Ride', old.id);
            o.remove('segments', r);
            await o.save(null, M);
        }
        if (!ride || (before && old && old.id === ride.id)) return;
        const parent = ptr('Ride', ride.id);
        parent.addUnique('segments', ptr('Ride', r.id));
        await parent.save(null, M);
        if (!before && me) {
            const full = await new Parse.Query('Ride').get(ride.id, M);
            await closeActions(full, [4], 1, me);
            await tell([full.get('driver'), full.get('parent')], me, 31, r);
        }
        return;
    }
    if (!before) {
        // Drivers asked to drive ("drivers") get a driver request.
        if (r.get('drivers') && me) {
            await tell(r.get('drivers'), me, 3, r, { status: 0 });
        }
        return;
    }
    // A new date, time or title goes to the segments too and is told to the others.
    const val = (v) => (v instanceof Date ? v.getTime() : v);
    const changed = ['date', 'time', 'title'].filter((k) => val(r.get(k)) !== val(before.get(k)));
    if (changed.length) {
        const ride = await loadRide(r.id);
        const segments = segmentsOf(ride);
        segments.forEach((s) => changed.forEach((k) => s.set(k, r.get(k))));
        await Parse.Object.saveAll(segments, M);
        if (me) await tell(participants(ride), me, 5, r);
    }
});

Parse.Cloud.afterDelete('Ride', async (request) => {
    const s = request.object;
    if (s.get('type') !== 1 || !s.get('ride')) return;
    const ride = await new Parse.Query('Ride').get(s.get('ride').id, M).catch(() => null);
    if (!ride) return;
    ride.remove('segments', s);
    await ride.save(null, M);
    // Notifications about the deleted seat would point at nothing; the driver hears of it on the ride.
    const rows = await new Parse.Query('Notification').equalTo('objects', s).find(M);
    await Parse.Object.destroyAll(rows, M);
    if (request.user) await tell([ride.get('driver')], request.user, 24, ride);
});

// Route posts belong to the user who posts them (Route.driver is that _User).
Parse.Cloud.beforeSave('Route', (request) => {
    if (!request.original && request.user && !request.object.get('driver')) {
        request.object.set('driver', request.user);
    }
});

// ---- Ride data ----------------------------------------------------------------------------

// {objectId: Ride id} -> {ride: Ride with driver, parent, segments (children, parent) and invites
// loaded, invites: [PublicUser | Group | Invite]} (the people and groups invited).
Parse.Cloud.define('GetRideData', async (request) => {
    const ride = await loadRide(request.params.objectId);
    return clean({ ride, invites: (ride.get('invites') || []).filter((x) => x.isDataAvailable()) });
});

// {objectIds: [Ride id]} -> [Ride] loaded as in GetRideData.
Parse.Cloud.define('GetBatchRideData', async (request) => {
    const rides = await new Parse.Query('Ride').containedIn('objectId', request.params.objectIds || [])
        .include(RIDE_INCLUDES).limit(1000).find(M);
    return clean(rides);
});

// {objectId: Ride id} -> the caller drives the ride.
// {objectId: segment id} -> the driver approves that rider (and drives, if the ride had no driver).
Parse.Cloud.define('OfferRide', async (request) => {
    const me = request.user;
    const { ride, segment } = await loadRideOrSegment(request.params.objectId);
    await offer(ride, me);
    if (segment && segment.get('status') === 0) {
        segment.set('status', 1);
        await segment.save(null, M);
        await tell([segment.get('parent')], me, 23, segment);
    }
    return true;
});

// {objectId: Ride id, connections: [{className, objectId} | {firstName, lastName, phoneNumbers}],
// noPush, batchPush} -> users get a ride invite (type 4), a group's members each get one and the
// group is added to Ride.groups, phone contacts become Invite rows; all are listed in Ride.invites.
Parse.Cloud.define('InviteToRide', async (request) => {
    const me = request.user, p = request.params;
    const ride = await new Parse.Query('Ride').get(p.objectId, M);
    const invites = (ride.get('invites') || []).slice();
    const has = (o) => invites.some((x) => same(x, o));
    const users = [], toTell = [];
    for (let c of p.connections || []) {
        if (typeof c === 'string') c = { className: '_User', objectId: c };
        if (c.phoneNumbers) {
            const invite = new Parse.Object('Invite', { firstName: c.firstName, lastName: c.lastName,
                phoneNumbers: c.phoneNumbers, fromUser: me });
            invites.push(await invite.save(null, M));
        } else if (c.className === 'Group') {
            const group = ptr('Group', c.objectId);
            ride.addUnique('groups', group);
            if (!has(group)) invites.push(group);
            const members = await group.relation('members').query().limit(1000).find(M);
            members.forEach((u) => users.push({ user: u, group }));
        } else {
            let user = ptr('_User', c.objectId);
            if (c.className === 'PublicUser') user = (await ptr('PublicUser', c.objectId).fetch(M)).get('user');
            if (user) users.push({ user });
        }
    }
    for (const { user, group } of users) {
        if (same(user, me) || toTell.some((x) => same(x.user, user))) continue;
        const pu = await new Parse.Query('PublicUser').equalTo('user', user).first(M);
        if (pu && !has(pu)) invites.push(pu);
        const pending = await new Parse.Query('Notification').equalTo('user', user).equalTo('objects', ride)
            .equalTo('type', 4).equalTo('status', 0).first(M);
        if (!pending) toTell.push({ user, group });
    }
    ride.set('invites', invites);
    await ride.save(null, M);
    for (const { user, group } of toTell) {
        await tell([user], me, 4, ride, group ? { status: 0, group, noPush: p.noPush } : { status: 0, noPush: p.noPush });
    }
    return true;
});

// {objectId: Ride id} -> the ride is canceled (status 4, its segments too).
// {objectId, cancelDrive: true} -> the driver steps down: no driver, status 0, riders pending again.
Parse.Cloud.define('CancelRide', async (request) => {
    const me = request.user;
    const ride = await loadRide(request.params.objectId);
    const segments = segmentsOf(ride);
    if (request.params.cancelDrive) {
        mustDrive(ride, me);
        ride.unset('driver');
        ride.set('status', 0);
        await ride.save(null, M);
        segments.filter((s) => s.get('status') === 1).forEach((s) => s.set('status', 0));
        await Parse.Object.saveAll(segments, M);
        await tell(participants(ride), me, 25, ride);
        return true;
    }
    if (!same(ride.get('parent'), me) && !same(ride.get('driver'), me)) fail('Only the organiser or the driver can cancel this ride.');
    ride.set('status', 4);
    await ride.save(null, M);
    segments.forEach((s) => s.set('status', 4));
    await Parse.Object.saveAll(segments, M);
    await closeActions(ride, [3, 4], 2);
    await tell(participants(ride), me, 32, ride);
    return true;
});

// {objectId: Ride id, full: Boolean} -> Ride.full; riders still pending hear that they are not in
// (full) or that the ride is open again.
Parse.Cloud.define('RideSetFull', async (request) => {
    const me = request.user, full = !!request.params.full;
    const ride = await loadRide(request.params.objectId);
    mustDrive(ride, me);
    if (!!ride.get('full') === full) return true;
    ride.set('full', full);
    await ride.save(null, M);
    for (const s of segmentsOf(ride).filter((x) => x.get('status') === 0)) {
        await tell([s.get('parent')], me, full ? 29 : 30, full ? s : ride);
    }
    return true;
});

// {objectId: Ride id} -> the driver starts the ride (status 2); each rider's parent is told.
// {objectId: segment id} -> the driver has picked that rider up (segment status 2).
Parse.Cloud.define('StartRide', async (request) => {
    const me = request.user;
    const { ride, segment } = await loadRideOrSegment(request.params.objectId);
    mustDrive(ride, me);
    if (ride.get('status') >= 3) fail('This ride has ended or been canceled.');
    if (ride.get('status') !== 2) {
        ride.set('status', 2);
        await ride.save(null, M);
        if (!segment) {
            for (const s of segmentsOf(ride).filter((x) => x.get('status') === 1)) {
                await tell([s.get('parent')], me, 26, s);
            }
        }
    }
    if (segment && segment.get('status') < 2) {
        segment.set('status', 2);
        await segment.save(null, M);
        await tell([segment.get('parent')], me, 27, segment);
    }
    return true;
});

// {objectId: Ride id} -> the driver ends the ride (status 3; riders on board count as dropped off).
// {objectId: segment id} -> the driver has dropped that rider off (segment status 3).
Parse.Cloud.define('EndRide', async (request) => {
    const me = request.user;
    const { ride, segment } = await loadRideOrSegment(request.params.objectId);
    mustDrive(ride, me);
    if (segment) {
        if (segment.get('status') !== 3) {
            segment.set('status', 3);
            await segment.save(null, M);
            await tell([segment.get('parent')], me, 28, segment);
        }
        return true;
    }
    ride.set('status', 3);
    await ride.save(null, M);
    const onBoard = segmentsOf(ride).filter((s) => s.get('status') === 1 || s.get('status') === 2);
    onBoard.forEach((s) => s.set('status', 3));
    await Parse.Object.saveAll(onBoard, M);
    return true;
});

// {objectId: Ride id, location: {latitude, longitude}} -> Ride.currentLocation. Fails unless the
// caller drives the ride and it is under way, which stops the app's location updates for it.
Parse.Cloud.define('UpdateRideLocation', async (request) => {
    const ride = await new Parse.Query('Ride').get(request.params.objectId, M);
    mustDrive(ride, request.user);
    if (ride.get('status') !== 2) fail('This ride is not under way.');
    const l = request.params.location || {};
    ride.set('currentLocation', { latitude: Number(l.latitude), longitude: Number(l.longitude) });
    await ride.save(null, M);
    return true;
});

// ---- Ride notifications (NotificationDoubleAction) -----------------------------------------

// The caller's pending notification of one of these types, with its ride (objects[0]).
async function rideAction(request, types) {
    const n = await new Parse.Query('Notification').get(request.params.objectId, M);
    if (!types.includes(n.get('type')) || !same(n.get('user'), request.user)) fail('Not your request.');
    const ride = await loadRide(n.get('objects')[0].id);
    return { n, ride };
}

// {objectId: Notification id (type 3)} -> the caller drives the ride.
Parse.Cloud.define('AcceptRideDriverRequest', async (request) => {
    const { n, ride } = await rideAction(request, [3]);
    await offer(ride, request.user);
    n.set({ status: 1, read: true });
    await n.save(null, M);
    return true;
});

// {objectId: Notification id (type 3)} -> declined; the asker is told.
Parse.Cloud.define('RejectRideDriverRequest', async (request) => {
    const { n, ride } = await rideAction(request, [3]);
    n.set({ status: 2, read: true });
    await n.save(null, M);
    await tell([n.get('fromUser')], request.user, 11, ride);
    return true;
});

// {objectId: Notification id (type 4 or 12)} -> declined; the inviter is told.
Parse.Cloud.define('RejectRideInvite', async (request) => {
    const { n, ride } = await rideAction(request, [4, 12]);
    n.set({ status: 2, read: true });
    await n.save(null, M);
    await tell([n.get('fromUser')], request.user, 11, ride);
    return true;
});

// ---- Route matching -----------------------------------------------------------------------

const MATCH_MILES = 10;
const DAY_MS = 24 * 60 * 60 * 1000;

function miles(a, b) {
    const rad = Math.PI / 180;
    const dLat = (b.latitude - a.latitude) * rad, dLng = (b.longitude - a.longitude) * rad;
    const h = Math.sin(dLat / 2) ** 2 + Math.cos(a.latitude * rad) * Math.cos(b.latitude * rad) * Math.sin(dLng / 2) ** 2;
    return 7918 * Math.asin(Math.sqrt(h));
}

// Active Route posts of the given types near {from, to} ({lat, long} maps), on the given day
// ("Mon".."Sun", in daysRiding or daysDriving; drivingOnly: daysDriving) and within an hour of
// the given time of day, nearest first.
async function matchRoutes(p, types, drivingOnly) {
    const q = new Parse.Query('Route').notEqualTo('active', false).include(['driver', 'pickupPlace', 'dropOffPlace']).limit(1000);
    if (types.length) q.containedIn('type', types);
    const from = p.from && { latitude: Number(p.from.lat), longitude: Number(p.from.long) };
    const to = p.to && { latitude: Number(p.to.lat), longitude: Number(p.to.long) };
    if (from) q.withinMiles('from', new Parse.GeoPoint(from), MATCH_MILES, false);
    const found = [];
    for (const route of await q.find(M)) {
        let d = from ? miles(from, route.get('from')) : 0;
        if (to) {
            if (!route.get('to')) continue;
            const dt = miles(to, route.get('to'));
            if (dt > MATCH_MILES) continue;
            d += dt;
        }
        const days = (route.get('daysDriving') || []).concat(drivingOnly ? [] : route.get('daysRiding') || []);
        if (p.day && !days.includes(p.day)) continue;
        if (p.time && route.get('time')) {
            const diff = Math.abs((new Date(p.time).getTime() - route.get('time').getTime()) % DAY_MS);
            if (Math.min(diff, DAY_MS - diff) > 60 * 60 * 1000) continue;
        }
        found.push({ route, d });
    }
    return found.sort((a, b) => a.d - b.d).map((x) => x.route);
}

// {from, to: {lat, long}, day, time, drive, ride, share: true (the types wanted; none = all)}
// -> [Route] with driver (_User), pickupPlace and dropOffPlace loaded.
Parse.Cloud.define('GetMatches', async (request) => {
    const p = request.params;
    const types = [p.share && 0, p.drive && 1, p.ride && 2].filter((t) => t !== false && t !== undefined);
    return clean(await matchRoutes(p, types, false));
});

// {from, to: {lat, long}, day, time} -> [PublicUser] of other users whose route posts drive there then.
Parse.Cloud.define('FindDriver', async (request) => {
    const routes = await matchRoutes(request.params, [0, 1], true);
    const ids = [...new Set(routes.filter((r) => r.get('driver')).map((r) => r.get('driver').id))].filter((id) => id !== idOf(request.user));
    const pus = await new Parse.Query('PublicUser').containedIn('user', ids.map((id) => ptr('_User', id))).find(M);
    return clean(ids.map((id) => pus.find((pu) => pu.get('user').id === id)).filter(Boolean));
});
