// Part of the stand-in for the app's missing cloud code: the "search" arrays the app queries with
// whereContainsAll(lower-case words). Every prefix of every word is stored, so "ann" finds "Annie".
module.exports = function tokens(...texts) {
    const words = texts.filter(Boolean).join(' ').toLowerCase().split(/\s+/).filter(Boolean);
    const out = new Set();
    for (const w of words) for (let i = 1; i <= w.length; i++) out.add(w.slice(0, i));
    return [...out];
};
