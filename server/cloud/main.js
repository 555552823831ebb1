// Cloud code. The app saves Message rows (text, from, to: pointers to _User) but never writes Chat
// rows: a Chat holds usersList (the two users' objectIds) and lastMessage (pointer to Message).

// After a new Message: find or create the Chat of its two users, point it at the message, and
// save it (which also bumps updatedAt, the order the app lists chats in).
Parse.Cloud.afterSave('Message', async (request) => {
  if (request.original) return; // only new messages
  const message = request.object;
  const from = message.get('from');
  const to = message.get('to');
  if (!from || !to) return;
  const ids = Array.from(new Set([from.id, to.id]));

  // The chats of `from` (containedIn, as the app queries: on Postgres, equalTo fails on an array
  // field and containsAll fails while the Chat class does not exist yet), then the one with
  // exactly these users.
  const query = new Parse.Query('Chat');
  query.containedIn('usersList', [from.id]);
  const chats = await query.find({ useMasterKey: true });
  let chat = chats.find((c) => {
    const users = c.get('usersList') || [];
    return users.length === ids.length && ids.every((id) => users.includes(id));
  });
  if (!chat) {
    chat = new Parse.Object('Chat');
    chat.set('usersList', ids);
  }

  // Only the two users may read the chat.
  const acl = new Parse.ACL();
  for (const id of ids) acl.setReadAccess(id, true);
  chat.setACL(acl);
  chat.set('lastMessage', message);
  await chat.save(null, { useMasterKey: true });
});
