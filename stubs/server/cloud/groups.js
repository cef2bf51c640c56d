// Stands in for the app's missing cloud code for groups: the Group triggers (admin, members,
// count, privateData with the access code, search, invites) and JoinGroup, LeaveGroup,
// AcceptGroupInvite, RejectGroupInvite, AcceptGroupJoinRequest, RejectJoinRequest.
const notify = require('./lib/notify');
const tokens = require('./lib/search');
const M = { useMasterKey: true };

function randomCode() {
    const chars = 'ABCDEFGHJKLMNPQRSTUVWXYZ23456789';
    let code = '';
    for (let i = 0; i < 6; i++) code += chars[Math.floor(Math.random() * chars.length)];
    return code;
}

async function isMember(group, user) {
    return (await group.relation('members').query().equalTo('objectId', user.id).count(M)) > 0;
}

// Members are the Group's "members" relation; each member can read the access code and has the
// group in its _User "groups" list.
async function addMember(group, user) {
    if (await isMember(group, user)) return;
    group.relation('members').add(user);
    group.increment('count');
    await group.save(null, M);
    const pd = group.get('privateData');
    if (pd) {
        await pd.fetch(M);
        pd.getACL().setReadAccess(user.id, true);
        await pd.save(null, M);
    }
    user.addUnique('groups', group);
    await user.save(null, M);
}

async function removeMember(group, user) {
    if (!(await isMember(group, user))) return;
    group.relation('members').remove(user);
    group.increment('count', -1);
    await group.save(null, M);
    const pd = group.get('privateData');
    if (pd && (!group.get('admin') || group.get('admin').id !== user.id)) {
        await pd.fetch(M);
        pd.getACL().setReadAccess(user.id, false);
        await pd.save(null, M);
    }
    user.remove('groups', group);
    await user.save(null, M);
}

// Takes the user (and its PublicUser) out of the group's pending invites.
async function dropInvite(group, user) {
    const ids = [user.id, user.get('publicUser') && user.get('publicUser').id];
    const invites = group.get('invites') || [];
    const left = invites.filter((x) => !(x instanceof Parse.Object && ids.includes(x.id)));
    if (left.length !== invites.length) {
        group.set('invites', left);
        await group.save(null, M);
    }
}

async function inviteUser(group, user, from) {
    if (await isMember(group, user)) return;
    const pending = await new Parse.Query('Notification').equalTo('user', user).equalTo('group', group)
        .equalTo('type', 1).equalTo('status', 0).first(M);
    if (pending) return;
    await notify({ type: 1, status: 0, user, fromUser: from || group.get('admin'), group, objects: [group] });
}

// The action Notification (status 0) of the given type addressed to the caller.
async function actionNotification(request, type) {
    const n = await new Parse.Query('Notification').include(['group', 'fromUser', 'user'])
        .get(request.params.objectId, M);
    if (n.get('type') !== type || n.get('user').id !== request.user.id) {
        throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not your request');
    }
    n.set('read', true);
    return n;
}

Parse.Cloud.beforeSave('Group', async (request) => {
    const g = request.object;
    g.set('search', tokens(g.get('name'), g.get('tags')));
    if (!request.original && request.user) {
        g.set('admin', request.user);
        g.set('count', 1);
        g.relation('members').add(request.user);
        const acl = new Parse.ACL();
        acl.setReadAccess(request.user.id, true);
        const pd = new Parse.Object('PrivateData', { data: { code: randomCode() } });
        pd.setACL(acl);
        await pd.save(null, M);
        g.set('privateData', pd);
    }
    // Phone contacts arrive as maps {firstName, lastName, phoneNumbers}: each becomes an Invite row.
    const invites = g.get('invites');
    if (invites && invites.some((x) => !(x instanceof Parse.Object))) {
        g.set('invites', await Promise.all(invites.map((x) => (x instanceof Parse.Object ? x :
            new Parse.Object('Invite', Object.assign({ phoneNumbers: [], fromUser: request.user || g.get('admin') }, x))
                .save(null, M)))));
    }
});

Parse.Cloud.afterSave('Group', async (request) => {
    const g = request.object;
    if (!request.original && request.user) {
        request.user.addUnique('groups', g);
        await request.user.save(null, M);
    }
    // Users newly added to "invites" (PublicUser or _User entries) get a group invite.
    const before = new Set(((request.original && request.original.get('invites')) || [])
        .filter((x) => x instanceof Parse.Object).map((x) => x.id));
    for (const x of g.get('invites') || []) {
        if (!(x instanceof Parse.Object) || before.has(x.id)) continue;
        let user = null;
        if (x.className === 'PublicUser') user = (await x.fetch(M)).get('user');
        else if (x.className === '_User') user = x;
        if (user) await inviteUser(g, user, request.user);
    }
});

// params: objectId (Group), code (optional). With the right code (codeEnabled groups) the caller
// joins at once; a pending invite is accepted; otherwise a join request goes to the admin.
// Returns the Group.
Parse.Cloud.define('JoinGroup', async (request) => {
    const me = request.user;
    const g = await new Parse.Query('Group').get(request.params.objectId, M);
    if (await isMember(g, me)) return g;
    const code = request.params.code;
    if (code) {
        const pd = g.get('privateData') && await g.get('privateData').fetch(M);
        const data = (pd && pd.get('data')) || {};
        if (!g.get('codeEnabled') || !data.code || String(data.code).toUpperCase() !== String(code).trim().toUpperCase()) {
            throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'That group code is not valid.');
        }
        await addMember(g, me);
        await dropInvite(g, me);
        await notify({ type: 20, user: g.get('admin'), fromUser: me, group: g, objects: [g] });
        return g;
    }
    const invite = await new Parse.Query('Notification').equalTo('user', me).equalTo('group', g)
        .equalTo('type', 1).equalTo('status', 0).first(M);
    if (invite) return acceptInvite(invite, me);
    const asked = await new Parse.Query('Notification').equalTo('fromUser', me).equalTo('group', g)
        .equalTo('type', 0).equalTo('status', 0).first(M);
    if (!asked) await notify({ type: 0, status: 0, user: g.get('admin'), fromUser: me, group: g, objects: [g] });
    return g;
});

async function acceptInvite(n, me) {
    const g = await n.get('group').fetch(M);
    await addMember(g, me);
    await dropInvite(g, me);
    n.set('status', 1);
    n.set('read', true);
    await n.save(null, M);
    await notify({ type: 20, user: n.get('fromUser'), fromUser: me, group: g, objects: [g] });
    return g;
}

// params: objectId (Notification type 1). Returns the Group.
Parse.Cloud.define('AcceptGroupInvite', async (request) => {
    return acceptInvite(await actionNotification(request, 1), request.user);
});

Parse.Cloud.define('RejectGroupInvite', async (request) => {
    const n = await actionNotification(request, 1);
    const g = await n.get('group').fetch(M);
    await dropInvite(g, request.user);
    n.set('status', 2);
    await n.save(null, M);
    await notify({ type: 21, user: n.get('fromUser'), fromUser: request.user, group: g, objects: [g] });
    return true;
});

// params: objectId (Notification type 0, addressed to the admin).
Parse.Cloud.define('AcceptGroupJoinRequest', async (request) => {
    const n = await actionNotification(request, 0);
    const g = await n.get('group').fetch(M);
    const user = n.get('fromUser');
    await addMember(g, user);
    await dropInvite(g, user);
    n.set('status', 1);
    await n.save(null, M);
    await notify({ type: 6, user, fromUser: request.user, group: g, objects: [g] });
    return true;
});

Parse.Cloud.define('RejectJoinRequest', async (request) => {
    const n = await actionNotification(request, 0);
    const g = n.get('group');
    n.set('status', 2);
    await n.save(null, M);
    await notify({ type: 7, user: n.get('fromUser'), fromUser: request.user, group: g, objects: [g] });
    return true;
});

// params: objectId (Group).
Parse.Cloud.define('LeaveGroup', async (request) => {
    const g = await new Parse.Query('Group').get(request.params.objectId, M);
    await removeMember(g, request.user);
    await notify({ type: 15, user: g.get('admin'), fromUser: request.user, group: g, objects: [g] });
    return true;
});

module.exports = { inviteUser };
