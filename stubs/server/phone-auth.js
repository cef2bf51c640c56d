// Stands in for the phone-number sign-in of the app's hosted backend: the SMS codes sent by
// "SendCode" (kept here, in memory, by phone number) and the "phone" auth adapter that checks them.
const codes = new Map();

const adapter = {
  validateAppId() {
    return Promise.resolve();
  },
  // authData: {id: <10-digit phone>, code: <5-digit code>}; only the id is stored on the user.
  // Parse is the global that parse-server sets up.
  validateAuthData(authData) {
    const sent = codes.get(authData.id);
    if (!sent) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No code was sent to this number. Please request a new code.');
    }
    if (String(authData.code) !== sent) {
      throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'That code is not correct. Please check the code and try again.');
    }
    return Promise.resolve({ save: { id: authData.id } });
  },
};

module.exports = { codes, adapter };
