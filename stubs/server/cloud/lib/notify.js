// Stands in for the app's hosted push sender: each push the app would get is recorded as the
// Notification row the app reads (user, fromUser, type, status, objects, group, message, data).
// Shared by the cloud files: const notify = require('./lib/notify');
//   await notify({type: 4, user, fromUser, objects: [ride], status: 0})
// user / fromUser: Parse.User or _User id. objects[0] is the target the app shows and opens; the
// sender's PublicUser is appended to objects (the chat view reads the sender from objects[1]).
// Nothing is recorded when user is missing or is the sender. Returns the saved row or null.
const M = { useMasterKey: true };
const asUser = (u) => (typeof u === 'string' ? Parse.User.createWithoutData(u) : u);

module.exports = async function notify(o) {
    const user = asUser(o.user), from = asUser(o.fromUser);
    if (!user || (from && from.id === user.id)) return null;
    const n = new Parse.Object('Notification');
    const objects = (o.objects || []).slice();
    const acl = new Parse.ACL();
    acl.setReadAccess(user.id, true);
    acl.setWriteAccess(user.id, true);
    if (from) {
        if (!from.get('publicUser')) await from.fetch(M);
        const pu = from.get('publicUser');
        if (pu && !objects.some((x) => x.id === pu.id)) objects.push(pu);
        n.set('fromUser', from);
        acl.setReadAccess(from.id, true);
    }
    n.set('user', user);
    n.set('type', o.type);
    n.set('objects', objects);
    for (const k of ['status', 'group', 'message', 'data']) {
        if (o[k] !== undefined && o[k] !== null) n.set(k, o[k]);
    }
    n.setACL(acl);
    return n.save(null, M);
};
