/*
 * Stand-in for Instagram's v1 API, its OAuth sign-in and the app's ad service, which are gone.
 * A small Node server on loopback: its state (users, media, comments, likes, follows, private
 * accounts) loads from data.json beside it and lives in memory; every reply is computed from
 * that state and the request, in Instagram's v1 shapes. The sign-in and the ads are plain
 * stand-ins: /oauth/authorize asks for a username only, and /ads answers the media named "ad".
 * Every picture and clip that the replies name under /files/ is one solid-colour placeholder
 * shipped beside this file.
 *
 *   node stubs/instagram/server.js [port]      (or PORT=8080 node stubs/instagram/server.js)
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const DATA_FILE = path.join(__dirname, 'data.json');
// The one placeholder picture and clip answered for every /files/NAME.jpg and /files/NAME.mp4.
const FILES = {
    '.jpg': { type: 'image/png', bytes: fs.readFileSync(path.join(__dirname, 'placeholder.png')) },
    '.mp4': { type: 'video/mp4', bytes: fs.readFileSync(path.join(__dirname, 'placeholder.mp4')) }
};

function createServer(dataFile) {
    const state = JSON.parse(fs.readFileSync(dataFile || DATA_FILE, 'utf8'));
    const codes = {};
    let base = '';  // this server's address as the current request names it

    const userById = (id) => state.users.find((u) => u.id === id);
    const mediaById = (id) => state.media.find((m) => m.id === id);
    const follows = (from, to) => state.follows.some((f) => f[0] === from && f[1] === to);
    const requested = (from, to) => state.requests.some((f) => f[0] === from && f[1] === to);
    const canSee = (viewer, owner) => !owner.private || viewer === owner.id || follows(viewer, owner.id);

    function userJson(user, withCounts) {
        const json = {
            id: user.id,
            username: user.username,
            full_name: user.full_name,
            profile_picture: base + '/files/' + user.username + '.jpg',
            bio: user.bio,
            website: user.website
        };
        if (withCounts) {
            json.counts = {
                media: state.media.filter((m) => m.user === user.id).length,
                followed_by: state.follows.filter((f) => f[1] === user.id).length,
                follows: state.follows.filter((f) => f[0] === user.id).length
            };
        }
        return json;
    }

    function mediaJson(media, viewer) {
        const file = base + '/files/' + media.id;
        const owner = userById(media.user);
        const json = {
            id: media.id,
            user: userJson(owner, false),
            created_time: String(media.created_time),
            type: media.type,
            link: base + '/p/' + media.id + '/',
            tags: media.tags,
            caption: media.caption === null ? null
                : { id: 'cap_' + media.id, text: media.caption, created_time: String(media.created_time), from: userJson(owner, false) },
            images: {
                low_resolution: { url: file + '_low.jpg', width: 320, height: 320 },
                thumbnail: { url: file + '_thumb.jpg', width: 150, height: 150 },
                standard_resolution: { url: file + '.jpg', width: 640, height: 640 }
            },
            users_in_photo: media.users_in_photo.map((id) => ({ user: userJson(userById(id), false), position: { x: 0.5, y: 0.5 } })),
            likes: { count: media.likes.length },
            user_has_liked: media.likes.includes(viewer),
            comments: { count: state.comments.filter((c) => c.media === media.id).length },
            filter: 'Normal',
            location: null
        };
        if (media.type === 'video') {
            json.videos = {
                low_resolution: { url: file + '_low.mp4', width: 480, height: 480 },
                standard_resolution: { url: file + '.mp4', width: 640, height: 640 }
            };
        }
        return json;
    }

    // Newest first, `count` at a time after the item `max_id`; next_url repeats the request.
    function page(items, url, viewer) {
        const sorted = items.slice().sort((a, b) => b.created_time - a.created_time);
        const count = parseInt(url.searchParams.get('count'), 10) || 20;
        const maxId = url.searchParams.get('max_id');
        const start = maxId ? sorted.findIndex((m) => m.id === maxId) + 1 : 0;
        const slice = sorted.slice(start, start + count);
        const pagination = {};
        if (start + count < sorted.length) {
            const next = new URL(url.href);
            next.searchParams.set('max_id', slice[slice.length - 1].id);
            pagination.next_url = next.href;
            pagination.next_max_id = slice[slice.length - 1].id;
        }
        return { meta: { code: 200 }, data: slice.map((m) => mediaJson(m, viewer)), pagination: pagination };
    }

    function fail(type, message) {
        return { status: 400, body: { meta: { code: 400, error_type: type, error_message: message } } };
    }

    function ok(data) {
        return { status: 200, body: { meta: { code: 200 }, data: data } };
    }

    const notFound = () => fail('APINotFoundError', 'this resource does not exist');
    const notAllowed = () => fail('APINotAllowedError', 'you cannot view this resource');

    // The user of a path, or a failure when there is none or the viewer may not see it.
    function target(id, viewer, check) {
        const user = userById(id === 'self' ? viewer : id);
        if (!user) return { failure: notFound() };
        if (check && !canSee(viewer, user)) return { failure: notAllowed() };
        return { user: user };
    }

    function v1(method, route, url, params, viewer) {
        let m;
        if (method === 'GET' && route === '/users/self/feed') {
            const items = state.media.filter((x) => x.user === viewer || follows(viewer, x.user));
            return { status: 200, body: page(items, url, viewer) };
        }
        if (method === 'GET' && route === '/users/search') {
            const q = (params.q || '').toLowerCase();
            const found = state.users.filter((u) => u.username.toLowerCase().includes(q) || u.full_name.toLowerCase().includes(q));
            return ok(found.map((u) => userJson(u, false)));
        }
        if ((m = route.match(/^\/users\/([^/]+)(\/.*)?$/))) {
            const rest = m[2] || '';
            const t = target(m[1], viewer, rest !== '/relationship');
            if (t.failure) return t.failure;
            const user = t.user;
            if (method === 'GET' && rest === '') return ok(userJson(user, true));
            if (method === 'GET' && rest === '/media/recent') {
                return { status: 200, body: page(state.media.filter((x) => x.user === user.id), url, viewer) };
            }
            if (method === 'GET' && rest === '/follows') {
                return ok(state.follows.filter((f) => f[0] === user.id).map((f) => userJson(userById(f[1]), false)));
            }
            if (method === 'GET' && rest === '/followed-by') {
                return ok(state.follows.filter((f) => f[1] === user.id).map((f) => userJson(userById(f[0]), false)));
            }
            if (rest === '/relationship') {
                if (method === 'POST') {
                    if (user.id === viewer) return fail('APIInvalidParametersError', 'You cannot follow yourself.');
                    state.follows = state.follows.filter((f) => !(f[0] === viewer && f[1] === user.id));
                    state.requests = state.requests.filter((f) => !(f[0] === viewer && f[1] === user.id));
                    if (params.action === 'follow') {
                        (user.private ? state.requests : state.follows).push([viewer, user.id]);
                    } else if (params.action !== 'unfollow') {
                        return fail('APIInvalidParametersError', 'Invalid action.');
                    }
                }
                if (method === 'GET' || method === 'POST') {
                    return ok({
                        outgoing_status: follows(viewer, user.id) ? 'follows' : requested(viewer, user.id) ? 'requested' : 'none',
                        incoming_status: follows(user.id, viewer) ? 'followed_by' : 'none',
                        target_user_is_private: user.private
                    });
                }
            }
            return notFound();
        }
        if (method === 'GET' && route === '/tags/search') {
            const q = (params.q || '').toLowerCase();
            const counts = {};
            state.media.forEach((x) => x.tags.forEach((tag) => { counts[tag] = (counts[tag] || 0) + 1; }));
            const names = Object.keys(counts).filter((tag) => tag.toLowerCase().includes(q)).sort();
            return ok(names.map((tag) => ({ name: tag, media_count: counts[tag] })));
        }
        if (method === 'GET' && (m = route.match(/^\/tags\/([^/]+)\/media\/recent$/))) {
            const tag = decodeURIComponent(m[1]).toLowerCase();
            const items = state.media.filter((x) => x.tags.includes(tag) && canSee(viewer, userById(x.user)));
            return { status: 200, body: page(items, url, viewer) };
        }
        if ((m = route.match(/^\/media\/([^/]+)(\/likes|\/comments)?$/))) {
            const media = mediaById(m[1]);
            if (!media) return notFound();
            if (!canSee(viewer, userById(media.user))) return notAllowed();
            const rest = m[2] || '';
            if (method === 'GET' && rest === '') return ok(mediaJson(media, viewer));
            if (method === 'GET' && rest === '/comments') {
                return ok(state.comments.filter((c) => c.media === media.id).map((c) => ({
                    id: c.id, created_time: String(c.created_time), text: c.text, from: userJson(userById(c.from), false)
                })));
            }
            if (rest === '/likes') {
                if (method === 'POST' && !media.likes.includes(viewer)) media.likes.push(viewer);
                if (method === 'DELETE') media.likes = media.likes.filter((id) => id !== viewer);
                if (method === 'POST' || method === 'DELETE') return ok(null);
                if (method === 'GET') return ok(media.likes.map((id) => userJson(userById(id), false)));
            }
        }
        return notFound();
    }

    function authorizeForm(params) {
        const field = (name) => '<input type="hidden" name="' + name + '" value="' + escapeHtml(params[name] || '') + '">';
        return '<!DOCTYPE html><html><head><meta charset="utf-8"><title>Sign in</title></head><body>' +
            '<form method="post" action="/oauth/authorize">' + field('client_id') + field('redirect_uri') +
            '<label>Username <input name="username" autofocus></label> <button type="submit">Sign in</button>' +
            '</form></body></html>';
    }

    function authorize(params) {
        const redirect = params.redirect_uri || '';
        if (!state.clients.some((c) => c.id === params.client_id) || !/^https?:\/\//.test(redirect)) {
            return { status: 400, type: 'text/plain', text: 'Invalid client_id or redirect_uri' };
        }
        const user = state.users.find((u) => u.username === params.username);
        const sep = redirect.includes('?') ? '&' : '?';
        if (!user) {
            return { status: 302, location: redirect + sep + 'error=access_denied&error_reason=user_denied&error_description=' + encodeURIComponent('Unknown user') };
        }
        const code = crypto.randomBytes(8).toString('hex');
        codes[code] = { user: user.id, client: params.client_id, redirect: redirect };
        return { status: 302, location: redirect + sep + 'code=' + code };
    }

    function accessToken(params) {
        const client = state.clients.find((c) => c.id === params.client_id && c.secret === params.client_secret);
        const grant = codes[params.code];
        if (!client || params.grant_type !== 'authorization_code' || !grant
            || grant.client !== client.id || grant.redirect !== params.redirect_uri) {
            return { status: 400, body: { code: 400, error_type: 'OAuthException', error_message: 'No matching code found.' } };
        }
        delete codes[params.code];
        const token = crypto.randomBytes(12).toString('hex');
        state.tokens[token] = grant.user;
        return { status: 200, body: { access_token: token, user: userJson(userById(grant.user), false) } };
    }

    function handle(req, body) {
        base = 'http://' + req.headers.host;
        const url = new URL(req.url, base);
        const params = Object.fromEntries(url.searchParams);
        if (body) Object.assign(params, Object.fromEntries(new URLSearchParams(body)));
        const route = url.pathname.replace(/\/$/, '');

        if (route === '/oauth/authorize') {
            return req.method === 'POST' ? authorize(params) : { status: 200, type: 'text/html', text: authorizeForm(params) };
        }
        if (route === '/oauth/access_token' && req.method === 'POST') return accessToken(params);

        const viewer = state.tokens[params.access_token];
        if (route === '/ads') return ok(mediaJson(mediaById(state.ad), viewer));
        const file = route.match(/^\/files\/[^/]+(\.jpg|\.mp4)$/);
        if (file) return { status: 200, type: FILES[file[1]].type, text: FILES[file[1]].bytes };
        if (route.startsWith('/v1/')) {
            if (!viewer) return fail('OAuthAccessTokenException', 'The access_token provided is invalid.');
            return v1(req.method, route.slice(3), url, params, viewer);
        }
        return { status: 404, type: 'text/plain', text: 'Not found' };
    }

    return http.createServer((req, res) => {
        let body = '';
        req.on('data', (chunk) => { body += chunk; });
        req.on('end', () => {
            const reply = handle(req, body);
            const headers = { 'Access-Control-Allow-Origin': '*' };
            if (reply.location) headers.Location = reply.location;
            headers['Content-Type'] = reply.type || 'application/json; charset=utf-8';
            res.writeHead(reply.status, headers);
            res.end(reply.text !== undefined ? reply.text : reply.body === undefined ? '' : JSON.stringify(reply.body));
        });
    });
}

function escapeHtml(text) {
    return String(text).replace(/[&<>"']/g, (c) => '&#' + c.charCodeAt(0) + ';');
}

module.exports = { createServer };

if (require.main === module) {
    const port = parseInt(process.argv[2] || process.env.PORT || '8080', 10);
    createServer().listen(port, '127.0.0.1', () => {
        console.log('Instagram stand-in listening on http://127.0.0.1:' + port);
    });
}
