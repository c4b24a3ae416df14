// The web layer's api, run under Node against the Instagram stand-in in stubs/.
'use strict';

const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const vm = require('vm');
const XMLHttpRequest = require('xhr2');
const { createServer } = require('../../../stubs/instagram/server');

const API = fs.readFileSync(path.join(__dirname, '../../main/assets/www/js/api.js'), 'utf8');
const TOKEN = 'token-alice';

let server;
let base;

test.beforeEach(async () => {
    server = createServer();
    await new Promise((resolve) => server.listen(0, '127.0.0.1', resolve));
    base = 'http://127.0.0.1:' + server.address().port;
});

test.afterEach(() => server.close());

// Loads api.js with its settings pointed at the stand-in; run(n, fn) calls fn and resolves with
// the first n reports it makes as [action, args].
function load() {
    const reports = [];
    let waiting = null;
    const context = vm.createContext({
        XMLHttpRequest: XMLHttpRequest,
        cordova: {
            exec: (ok, fail, service, action, args) => {
                assert.strictEqual(service, 'InstaPlugin');
                reports.push([action, Array.from(args)]);
                if (waiting && reports.length >= waiting.n) waiting.resolve(reports.splice(0, waiting.n));
            }
        }
    });
    vm.runInContext(API, context);
    context.settings.server = base;
    context.settings.adsUrl = base + '/ads';
    const run = (n, fn) => new Promise((resolve) => {
        waiting = { n: n, resolve: resolve };
        fn(context.api);
    });
    return { run: run, settings: context.settings };
}

const data = (report) => JSON.parse(report[1][0]);

test('getClient and getToken sign in through the stand-in', async () => {
    const { run, settings } = load();
    const [[action, args]] = await run(1, (api) => api.getClient());
    assert.strictEqual(action, 'clientsuccess');
    const client = JSON.parse(args[0]);
    assert.strictEqual(client.redirect_uri, settings.redirectUri);

    const form = new URL(client.authorization_uri);
    const signIn = await fetch(base + '/oauth/authorize', {
        method: 'POST', redirect: 'manual',
        body: new URLSearchParams({ client_id: form.searchParams.get('client_id'), redirect_uri: client.redirect_uri, username: 'bob' })
    });
    const code = new URL(signIn.headers.get('location')).searchParams.get('code');

    const [token] = await run(1, (api) => api.getToken(code));
    assert.strictEqual(token[0], 'tokensuccess');
    assert.strictEqual(data(token).user.username, 'bob');

    // a code is good once
    assert.deepStrictEqual(await run(1, (api) => api.getToken(code)), [['tokenerror', []]]);
});

test('getFeed, refreshFeed and moreFeed page the feed; failures report their errors', async () => {
    const { run } = load();
    const [first] = await run(1, (api) => api.getFeed(TOKEN, 2));
    assert.strictEqual(first[0], 'feedsuccess');
    const page = data(first);
    assert.deepStrictEqual(page.data.map((m) => m.id), ['m1', 'm2']);
    assert.match(page.pagination.next_url, /count=2/);

    const [more] = await run(1, (api) => api.moreFeed(page.pagination.next_url));
    assert.strictEqual(more[0], 'feedmoresuccess');
    assert.deepStrictEqual(data(more).data.map((m) => m.id), ['m3', 'm4']);

    const [refresh] = await run(1, (api) => api.refreshFeed(TOKEN, 15));
    assert.strictEqual(refresh[0], 'feedrefreshsuccess');
    assert.strictEqual(data(refresh).pagination.next_url, undefined);

    assert.deepStrictEqual(await run(2, (api) => api.getFeed('unknown', 15)),
        [['feedfirsterror', []], ['tokenexpired', []]]);
    assert.deepStrictEqual(await run(2, (api) => api.refreshFeed('unknown', 15)),
        [['feedrefresherror', []], ['tokenexpired', []]]);
    server.close();
    assert.deepStrictEqual(await run(2, (api) => api.moreFeed(page.pagination.next_url)),
        [['feedmoreerror', []], ['networkerror', []]]);
});

test('getAds answers one media from the ads URL', async () => {
    const { run, settings } = load();
    const [ads] = await run(1, (api) => api.getAds(TOKEN));
    assert.strictEqual(ads[0], 'adssuccess');
    assert.strictEqual(data(ads).data.id, 'm8');

    settings.adsUrl = base + '/missing';
    assert.deepStrictEqual(await run(1, (api) => api.getAds(TOKEN)), [['adserror', []]]);
});

test('getUserFeed and moreUserFeed report the user; a private account and an unknown user fail apart', async () => {
    const { run } = load();
    const [feed] = await run(1, (api) => api.getUserFeed(TOKEN, '2', 2));
    assert.strictEqual(feed[0], 'userfeedsuccess');
    assert.strictEqual(feed[1][1], '2');
    assert.ok(data(feed).data.every((m) => m.user.id === '2'));

    const [more] = await run(1, (api) => api.moreUserFeed(data(feed).pagination.next_url, '2'));
    assert.deepStrictEqual([more[0], more[1][1], data(more).data.map((m) => m.id)], ['userfeedmoresuccess', '2', ['m7']]);

    assert.deepStrictEqual(await run(1, (api) => api.getUserFeed(TOKEN, '3', 15)), [['userfeedprivate', ['3']]]);
    assert.deepStrictEqual(await run(1, (api) => api.getUserFeed(TOKEN, '99', 15)), [['userfeederror', []]]);
    assert.deepStrictEqual(await run(1, (api) => api.moreUserFeed(base + '/v1/users/3/media/recent?access_token=' + TOKEN, '3')),
        [['userfeedmoreerror', []]]);
});

test('getUserFeedByUsername reports the first match, or no id', async () => {
    const { run } = load();
    const [found] = await run(1, (api) => api.getUserFeedByUsername(TOKEN, 'dave'));
    assert.deepStrictEqual([found[0], found[1][1]], ['userfeedusernamesuccess', '4']);
    const [none] = await run(1, (api) => api.getUserFeedByUsername(TOKEN, 'nobody'));
    assert.deepStrictEqual([none[1][1], data(none).data], ['', []]);
    assert.deepStrictEqual(await run(2, (api) => api.getUserFeedByUsername('unknown', 'dave')),
        [['userfeederror', []], ['tokenexpired', []]]);
});

test('getHashtag and moreHashtag page a tag; failures report the tag', async () => {
    const { run } = load();
    const [tag] = await run(1, (api) => api.getHashtag(TOKEN, 'sunset', 1));
    assert.deepStrictEqual([tag[0], tag[1][1], data(tag).data.map((m) => m.id)], ['hashtagsuccess', 'sunset', ['m1']]);
    const [more] = await run(1, (api) => api.moreHashtag(data(tag).pagination.next_url, 'sunset'));
    assert.deepStrictEqual([more[0], more[1][1], data(more).data.map((m) => m.id)], ['hashtagmoresuccess', 'sunset', ['m5']]);

    assert.deepStrictEqual(await run(2, (api) => api.getHashtag('unknown', 'sunset', 15)),
        [['hashtagerror', ['sunset']], ['tokenexpired', []]]);
    assert.deepStrictEqual(await run(2, (api) => api.moreHashtag(base + '/v1/tags/sunset/media/recent', 'sunset')),
        [['hashtagmoreerror', ['sunset']], ['tokenexpired', []]]);
});

test('likeMedia and unlikeMedia change the likes that getLikes lists', async () => {
    const { run } = load();
    const likers = async () => data((await run(1, (api) => api.getLikes(TOKEN, 'm7')))[0]).data.map((u) => u.username);
    assert.deepStrictEqual(await likers(), []);
    assert.deepStrictEqual(await run(1, (api) => api.likeMedia(TOKEN, 'm7')), [['likemediasuccess', []]]);
    assert.deepStrictEqual(await likers(), ['alice']);
    assert.deepStrictEqual(await run(1, (api) => api.unlikeMedia(TOKEN, 'm7')), [['unlikemediasuccess', []]]);
    assert.deepStrictEqual(await likers(), []);

    assert.deepStrictEqual(await run(1, (api) => api.getLikes(TOKEN, 'nope')), [['likeserror', ['nope']]]);
    assert.deepStrictEqual(await run(1, (api) => api.likeMedia(TOKEN, 'nope')), [['likemediaerror', []]]);
    assert.deepStrictEqual(await run(1, (api) => api.unlikeMedia(TOKEN, 'nope')), [['unlikemediaerror', []]]);
});

test('getComments lists a media\'s comments', async () => {
    const { run } = load();
    const [comments] = await run(1, (api) => api.getComments(TOKEN, 'm1'));
    assert.deepStrictEqual([comments[0], comments[1][1]], ['commentsuccess', 'm1']);
    assert.deepStrictEqual(data(comments).data.map((c) => c.from.username), ['alice', 'dave']);
    assert.deepStrictEqual(await run(1, (api) => api.getComments(TOKEN, 'm6')), [['commenterror', ['m6']]]);
});

test('getFollower and getFollowing list a user\'s follows both ways', async () => {
    const { run } = load();
    const [followers] = await run(1, (api) => api.getFollower(TOKEN, '2'));
    assert.deepStrictEqual([followers[0], followers[1][1]], ['followersuccess', '2']);
    assert.deepStrictEqual(data(followers).data.map((u) => u.username), ['alice', 'dave']);
    const [following] = await run(1, (api) => api.getFollowing(TOKEN, '2'));
    assert.deepStrictEqual([following[0], data(following).data.map((u) => u.username)], ['followingsuccess', ['alice']]);

    assert.deepStrictEqual(await run(1, (api) => api.getFollower(TOKEN, '3')), [['followererror', ['3']]]);
    assert.deepStrictEqual(await run(1, (api) => api.getFollowing(TOKEN, '99')), [['followingerror', ['99']]]);
});

test('getUserDetail gives counts; a private account and an unknown user fail apart', async () => {
    const { run } = load();
    const [detail] = await run(1, (api) => api.getUserDetail(TOKEN, '2'));
    assert.deepStrictEqual([detail[0], detail[1][1]], ['userdetailsuccess', '2']);
    assert.deepStrictEqual(data(detail).data.counts, { media: 3, followed_by: 2, follows: 1 });
    assert.deepStrictEqual(await run(1, (api) => api.getUserDetail(TOKEN, '3')), [['userdetailprivate', ['3']]]);
    assert.deepStrictEqual(await run(1, (api) => api.getUserDetail(TOKEN, '99')), [['userdetailerror', ['99']]]);
});

test('follow and unfollow change the relationship; a private account is requested', async () => {
    const { run } = load();
    const status = async (id) => {
        const [rel] = await run(1, (api) => api.getRelationship(TOKEN, id));
        assert.deepStrictEqual([rel[0], rel[1][1]], ['relationshipsuccess', id]);
        return data(rel).data.outgoing_status;
    };
    assert.strictEqual(await status('5'), 'none');
    assert.deepStrictEqual(await run(1, (api) => api.follow(TOKEN, '5')), [['followsuccess', ['5']]]);
    assert.strictEqual(await status('5'), 'follows');
    assert.deepStrictEqual(await run(1, (api) => api.unfollow(TOKEN, '5')), [['unfollowsuccess', ['5']]]);
    assert.strictEqual(await status('5'), 'none');
    await run(1, (api) => api.follow(TOKEN, '3'));
    assert.strictEqual(await status('3'), 'requested');

    assert.deepStrictEqual(await run(1, (api) => api.follow(TOKEN, '1')), [['followerror', ['1', 'You cannot follow yourself.']]]);
    assert.deepStrictEqual(await run(1, (api) => api.unfollow(TOKEN, '99')), [['unfollowerror', ['99', 'this resource does not exist']]]);
    assert.deepStrictEqual(await run(1, (api) => api.getRelationship(TOKEN, '99')), [['relationshiperror', ['99']]]);
});

test('searchUser and searchHashtag filter by the query', async () => {
    const { run } = load();
    const [users] = await run(1, (api) => api.searchUser(TOKEN, 'DA'));
    assert.deepStrictEqual([users[0], users[1][1], data(users).data.map((u) => u.username)], ['searchusersuccess', 'DA', ['alice', 'dave']]);
    const [tags] = await run(1, (api) => api.searchHashtag(TOKEN, 'su'));
    assert.deepStrictEqual([tags[0], tags[1][1], data(tags).data], ['searchhashtagsuccess', 'su', [{ name: 'summer', media_count: 2 }, { name: 'sunset', media_count: 3 }]]);

    assert.deepStrictEqual(await run(2, (api) => api.searchUser('unknown', 'da')), [['searchusererror', ['da']], ['tokenexpired', []]]);
    assert.deepStrictEqual(await run(2, (api) => api.searchHashtag('unknown', 'su')), [['searchhashtagerror', ['su']], ['tokenexpired', []]]);
});
