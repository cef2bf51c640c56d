// Stands in for the app's missing cloud code: phone sign-in ("SendCode", "LogIn"). The SMS is a
// stand-in too: the code is written to the server log, where a tester or a test reads it.
const { codes } = require('../phone-auth');

function digits(value) {
  return String(value || '').replace(/\D/g, '');
}

// {phoneNumber: 10 digits} -> nothing; logs "SMS code for <phone>: <code>".
Parse.Cloud.define('SendCode', request => {
  const phone = digits(request.params.phoneNumber);
  const code = String(Math.floor(Math.random() * 100000)).padStart(5, '0');
  codes.set(phone, code);
  console.log(`SMS code for ${phone}: ${code}`);
  return null;
});

// {phoneNumber, codeEntry} -> the session token of the (new or existing) user with that phone.
Parse.Cloud.define('LogIn', async request => {
  const phone = digits(request.params.phoneNumber);
  const user = await Parse.User.logInWith('phone', { authData: { id: phone, code: String(request.params.codeEntry) } },
    { installationId: request.installationId });
  if (user.get('phone') !== phone) {
    user.set('phone', phone);
    await user.save(null, { useMasterKey: true });
  }
  return user.getSessionToken();
});
