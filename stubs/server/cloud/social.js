// Stands in for the app's missing cloud code for people and messages: the _User triggers
// (publicUser mirror, friendsRole, search), Child.parents, Invite.fromUser, Message.from with the
// chat bookkeeping and message notifications, and GetInbox, GetChatForUsers, GetProfileData,
// GetMutualContacts, RequestConnection, AcceptConnectionRequest, RejectConnectionRequest,
// GetUsersFromPhoneContacts.
const notify = require('./lib/notify');
const tokens = require('./lib/search');
const { inviteUser } = require('./groups');
const M = { useMasterKey: true };
const MIRRORED = ['firstName', 'lastName', 'picture', 'location', 'neighborhood', 'about'];

// Phone numbers as the app's Utils.cleanPhoneNumber gives them: digits, 10 digits get a leading 1.
const cleanPhone = (p) => { const d = String(p || '').replace(/\D/g, ''); return d.length === 10 ? '1' + d : d; };
// The signed-in phone number of a user (kept by the LogIn function).
const phoneOf = (user) => cleanPhone(user.get('phone'));

async function friendsOf(user) {
    if (!user.get('friendsRole')) await user.fetch(M);
    return user.get('friendsRole').relation('users').query().limit(1000).find(M);
}

const publicUsersOf = (users) => new Parse.Query('PublicUser').containedIn('user', users).limit(1000).find(M);

// --- _User: search words, PublicUser mirror and friends role --------------------------------

Parse.Cloud.beforeSave(Parse.User, (request) => {
    const u = request.object;
    u.set('search', tokens(u.get('firstName'), u.get('lastName')));
});

Parse.Cloud.afterSave(Parse.User, async (request) => {
    const u = request.object;
    if (!u.get('publicUser') || !u.get('friendsRole')) {
        const acl = new Parse.ACL();
        acl.setPublicReadAccess(true);
        const role = new Parse.Role('friends_' + u.id, acl);
        await role.save(null, M);
        const pu = new Parse.Object('PublicUser', { user: u, phoneVerified: true });
        pu.setACL(acl);
        await pu.save(null, M);
        // Saved through a separate object so the sign-up's own response object is left as it is.
        const again = Parse.User.createWithoutData(u.id);
        await again.save({ publicUser: pu, friendsRole: role }, M); // runs this trigger again: the mirror
        if (u.get('phone')) await claimPhoneInvites(u, pu);
        return;
    }
    const pu = await u.get('publicUser').fetch(M);
    for (const k of MIRRORED) {
        if (u.get(k) !== undefined) pu.set(k, u.get(k));
        else if (pu.has(k)) pu.unset(k);
    }
    pu.set('search', u.get('search'));
    await pu.save(null, M);
    // LogIn sets the phone after the sign-up save.
    if (request.original && u.get('phone') && u.get('phone') !== request.original.get('phone')) {
        await claimPhoneInvites(u, pu);
    }
});

// A newcomer whose number was invited to groups gets those group invites, and the group's
// pending Invite row is replaced by the newcomer's PublicUser.
async function claimPhoneInvites(user, pu) {
    const phone = phoneOf(user);
    if (!phone) return;
    const invites = await new Parse.Query('Invite').containsAll('phoneNumbers', [phone]).limit(1000).find(M);
    if (!invites.length) return;
    const ids = invites.map((i) => i.id);
    const groups = await new Parse.Query('Group').containedIn('invites', invites).limit(1000).find(M);
    for (const g of groups) {
        const hit = invites.find((i) => g.get('invites').some((x) => x && x.id === i.id));
        await inviteUser(g, user, hit.get('fromUser'));
        g.set('invites', g.get('invites').map((x) => (x && ids.includes(x.id) ? pu : x)));
        await g.save(null, M);
    }
}

// PostgreSQL has no order for a geopoint column (it fails the query): the app's name searches
// order PublicUsers by "location", which is taken here as ordering by first name.
Parse.Cloud.beforeFind('PublicUser', (request) => {
    const q = request.query;
    if (q._order) q._order = q._order.map((k) => k.replace(/^(-?)location$/, '$1firstName'));
});

// --- Child, Invite ----------------------------------------------------------------------------

Parse.Cloud.beforeSave('Child', (request) => {
    if (!request.original && request.user && !request.object.get('parents')) {
        request.object.set('parents', [request.user]);
    }
});

Parse.Cloud.afterSave('Child', async (request) => {
    if (request.original || !request.user) return;
    request.user.addUnique('children', request.object);
    await request.user.save(null, M);
});

Parse.Cloud.afterDelete('Child', async (request) => {
    for (const p of request.object.get('parents') || []) {
        const parent = await p.fetch(M);
        parent.remove('children', request.object);
        await parent.save(null, M);
    }
});

Parse.Cloud.beforeSave('Invite', (request) => {
    if (request.original || !request.user) return;
    request.object.set('fromUser', request.user);
    const acl = new Parse.ACL(request.user);
    request.object.setACL(acl);
});

// --- Message: author, chat bookkeeping, notifications ----------------------------------------

Parse.Cloud.beforeSave('Message', async (request) => {
    const msg = request.object;
    if (request.original || !request.user) return;
    msg.set('from', [request.user.get('publicUser')]);
    const to = (msg.get('to') || [])[0];
    if (to && to.className === 'Chat') {
        const chat = await to.fetch(M);
        const acl = new Parse.ACL();
        for (const m of chat.get('members')) acl.setReadAccess(m.id, true);
        acl.setWriteAccess(request.user.id, true);
        msg.setACL(acl);
    }
});

Parse.Cloud.afterSave('Message', async (request) => {
    const msg = request.object, me = request.user;
    const to = (msg.get('to') || [])[0];
    if (request.original || !me || !to) return;
    if (to.className === 'Chat') {
        const chat = await to.fetch(M);
        chat.set('lastMessage', msg);
        await chat.save(null, M);
        for (const m of chat.get('members')) {
            await notify({ type: 33, user: m, fromUser: me, objects: [chat],
                message: me.get('firstName') + ': ' + msg.get('message') });
        }
    } else if (to.className === 'Group' && msg.get('type') === 1) {
        const members = await to.relation('members').query().limit(1000).find(M);
        for (const m of members) await notify({ type: 16, user: m, fromUser: me, group: to, objects: [msg] });
    } else if (to.className === 'Ride') {
        const ride = await new Parse.Query('Ride').include('segments').get(to.id, M);
        const users = [ride.get('driver'), ride.get('parent')];
        for (const s of ride.get('segments') || []) users.push(s && s.get('parent'));
        const seen = new Set();
        for (const u of users) {
            if (!u || seen.has(u.id)) continue;
            seen.add(u.id);
            await notify({ type: 17, user: u, fromUser: me, objects: [ride] });
        }
    }
});

// --- Chats ------------------------------------------------------------------------------------

// params: none. Returns the caller's chat threads, newest first: each is the chat's last Message
// (with "from" = [PublicUser]) whose "to" is [the Chat with its publicMembers].
Parse.Cloud.define('GetInbox', async (request) => {
    const me = request.user;
    const chats = await new Parse.Query('Chat').equalTo('members', me).exists('lastMessage')
        .include(['publicMembers', 'lastMessage', 'lastMessage.from']).descending('updatedAt').limit(1000).find(M);
    const unread = await new Parse.Query('Notification').equalTo('user', me).equalTo('type', 33)
        .doesNotExist('read').limit(1000).find(M);
    unread.forEach((n) => n.set('read', true));
    await Parse.Object.saveAll(unread, M);
    // Built from JSON, not set(): a changed object would go out as a bare pointer.
    return chats.map((chat) => Parse.Object.fromJSON(Object.assign(chat.get('lastMessage')._toFullJSON(),
        { to: [Object.assign(chat._toFullJSON(), { lastMessage: undefined })] })));
});

// params: users (ids of the other _Users). Returns the Chat of exactly these users and the
// caller, created if missing, with members (_User) and publicMembers (PublicUser).
Parse.Cloud.define('GetChatForUsers', async (request) => {
    const ids = [...new Set([request.user.id, ...(request.params.users || [])])];
    const users = ids.map((id) => Parse.User.createWithoutData(id));
    const mine = await new Parse.Query('Chat').equalTo('members', request.user).include('publicMembers').limit(1000).find(M);
    const chat = mine.find((c) => c.get('members').length === ids.length && c.get('members').every((m) => ids.includes(m.id)));
    if (chat) return chat;
    const full = await Parse.Object.fetchAll(users, M);
    const created = new Parse.Object('Chat', { members: full, publicMembers: full.map((u) => u.get('publicUser')) });
    const acl = new Parse.ACL();
    for (const id of ids) acl.setReadAccess(id, true);
    created.setACL(acl);
    await created.save(null, M);
    return new Parse.Query('Chat').include('publicMembers').get(created.id, M);
});

// --- Profiles and connections -----------------------------------------------------------------

// params: userId (_User). Returns {groups, trustedBy, distance, org, vehicle, givenRidesTo,
// invitedBy, rideCount, dmv, background, childCare}; keys without data are left out.
Parse.Cloud.define('GetProfileData', async (request) => {
    const me = request.user;
    const user = await new Parse.Query(Parse.User).get(request.params.userId, M);
    const out = {};
    const groups = await new Parse.Query('Group').equalTo('members', user).notEqualTo('visible', false)
        .include('theme').ascending('name').limit(1000).find(M);
    if (groups.length) out.groups = groups;
    out.trustedBy = await publicUsersOf(await friendsOf(user));
    if (me.get('location') && user.get('location')) out.distance = me.get('location').milesTo(user.get('location'));
    const driven = await new Parse.Query('Ride').equalTo('driver', user).equalTo('type', 0).equalTo('status', 3)
        .include('segments').limit(1000).find(M);
    out.rideCount = driven.length;
    const parents = [];
    for (const r of driven) for (const s of r.get('segments') || []) if (s && s.get('parent')) parents.push(s.get('parent'));
    out.givenRidesTo = await publicUsersOf(parents);
    const phone = phoneOf(user);
    if (phone) {
        const invites = await new Parse.Query('Invite').containsAll('phoneNumbers', [phone]).exists('fromUser').limit(1000).find(M);
        out.invitedBy = await publicUsersOf(invites.map((i) => i.get('fromUser')));
    }
    for (const k of ['org', 'vehicle', 'dmv', 'background', 'childCare']) if (user.get(k)) out[k] = user.get(k);
    return out;
});

// params: objectId (_User). Returns the PublicUsers of the connections both users share.
Parse.Cloud.define('GetMutualContacts', async (request) => {
    const other = await new Parse.Query(Parse.User).get(request.params.objectId, M);
    const mine = new Set((await friendsOf(request.user)).map((u) => u.id));
    return publicUsersOf((await friendsOf(other)).filter((u) => mine.has(u.id)));
});

// params: objectId (PublicUser, or _User). Sends a connection request (Notification type 2).
Parse.Cloud.define('RequestConnection', async (request) => {
    const me = request.user, id = request.params.objectId;
    const pu = await new Parse.Query('PublicUser').include('user').get(id, M).catch(() => null);
    const user = pu ? pu.get('user') : await new Parse.Query(Parse.User).get(id, M);
    if (user.id === me.id) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'You cannot connect with yourself.');
    if ((await friendsOf(me)).some((u) => u.id === user.id)) return true;
    const pending = await new Parse.Query('Notification').equalTo('fromUser', me).equalTo('user', user)
        .equalTo('type', 2).equalTo('status', 0).first(M);
    if (!pending) await notify({ type: 2, status: 0, user, fromUser: me });
    return true;
});

async function connectionRequest(request) {
    const n = await new Parse.Query('Notification').include(['fromUser', 'user']).get(request.params.objectId, M);
    if (n.get('type') !== 2 || n.get('user').id !== request.user.id) {
        throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'Not your request');
    }
    n.set('read', true);
    return n;
}

// params: objectId (Notification type 2). Each user joins the other's friends role.
Parse.Cloud.define('AcceptConnectionRequest', async (request) => {
    const n = await connectionRequest(request);
    const me = request.user, other = n.get('fromUser');
    const [myRole, otherRole] = await Parse.Object.fetchAll([me.get('friendsRole'), other.get('friendsRole')], M);
    myRole.getUsers().add(other);
    otherRole.getUsers().add(me);
    await Parse.Object.saveAll([myRole, otherRole], M);
    n.set('status', 1);
    await n.save(null, M);
    await notify({ type: 8, user: other, fromUser: me });
    return true;
});

Parse.Cloud.define('RejectConnectionRequest', async (request) => {
    const n = await connectionRequest(request);
    n.set('status', 2);
    await n.save(null, M);
    await notify({ type: 9, user: n.get('fromUser'), fromUser: request.user });
    return true;
});

// params: phoneNumbers (cleaned numbers from the device contacts). Returns
// {matchedPhoneNumbers: the given numbers that belong to users, publicUsers: their PublicUsers}.
Parse.Cloud.define('GetUsersFromPhoneContacts', async (request) => {
    const given = request.params.phoneNumbers || [];
    const forms = given.map(cleanPhone).flatMap((p) => [p, p.replace(/^1(\d{10})$/, '$1')]);
    const users = await new Parse.Query(Parse.User).containedIn('phone', [...new Set(forms)])
        .notEqualTo('objectId', request.user.id).limit(1000).find(M);
    const phones = new Set(users.map(phoneOf));
    return {
        matchedPhoneNumbers: given.filter((p) => phones.has(cleanPhone(p))),
        publicUsers: await publicUsersOf(users),
    };
});
