// Stand-in for a mail service: nothing is sent. Every mail Parse Server asks for is appended as one
// JSON line ({time, to, subject, text, link?}) to a file: env MAIL_LOG, else options.file, else
// server/run/mail.log. It is a Parse Server email adapter: emailAdapter: { module: <this path> }.
'use strict';

const fs = require('fs');
const path = require('path');

module.exports = function mailStandIn(options = {}) {
  const file = process.env.MAIL_LOG || options.file ||
    path.join(__dirname, '..', '..', 'server', 'run', 'mail.log');

  function record(mail) {
    const line = JSON.stringify(Object.assign({ time: new Date().toISOString() }, mail));
    fs.mkdirSync(path.dirname(file), { recursive: true });
    fs.appendFileSync(file, line + '\n');
    return Promise.resolve();
  }

  return {
    sendMail({ to, subject, text }) {
      return record({ to, subject, text });
    },
    sendPasswordResetEmail({ link, appName, user }) {
      return record({
        to: user.get('email') || user.get('username'),
        subject: 'Password Reset for ' + appName,
        text: 'Click here to reset your password: ' + link,
        link,
      });
    },
    sendVerificationEmail({ link, appName, user }) {
      return record({
        to: user.get('email'),
        subject: 'Please verify your e-mail for ' + appName,
        text: 'Click here to confirm it: ' + link,
        link,
      });
    },
  };
};
