/*
 * The app's network layer. Instazoom calls these functions through javascript: URLs; every reply
 * goes back to the native side as an action of the InstaPlugin Cordova plugin.
 */

// Settings: the Instagram server, this app's OAuth client and the ads service.
var settings = {
    server: 'https://api.instagram.com',
    clientId: 'instazoom',
    clientSecret: 'instazoom-secret',
    redirectUri: 'http://localhost/instazoom/oauth',
    adsUrl: 'https://api.instagram.com/ads'
};

var api = (function () {

    function report(action, args) {
        cordova.exec(function () {}, function () {}, 'InstaPlugin', action, args);
    }

    function query(params) {
        var parts = [];
        for (var key in params) {
            parts.push(encodeURIComponent(key) + '=' + encodeURIComponent(params[key]));
        }
        return parts.join('&');
    }

    function v1(path, params) {
        return settings.server + '/v1' + path + '?' + query(params);
    }

    function meta(text) {
        try {
            var body = JSON.parse(text);
            return body.meta || body;
        } catch (e) {
            return {};
        }
    }

    /*
     * Sends one request. A 2xx reply calls done with the body as text. Any other reply calls
     * failed with its status and meta, then also reports an expired token or a request that
     * never reached a server.
     */
    function send(method, url, body, done, failed) {
        var xhr = new XMLHttpRequest();
        var finished = false;
        function fail() {
            if (finished) return;
            finished = true;
            var m = meta(xhr.responseText);
            failed(xhr.status, m);
            if (m.error_type === 'OAuthAccessTokenException') report('tokenexpired', []);
            if (xhr.status === 0) report('networkerror', []);
        }
        xhr.onload = function () {
            if (xhr.status >= 200 && xhr.status < 300) {
                finished = true;
                done(xhr.responseText);
            } else {
                fail();
            }
        };
        xhr.onerror = fail;
        xhr.open(method, url, true);
        if (body !== null) {
            xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
        }
        xhr.send(body);
    }

    function isPrivate(status, m) {
        return status === 400 && m.error_type === 'APINotAllowedError';
    }

    // GET whose success reports [DATA].concat(extra) and whose failure reports errorArgs.
    function get(url, success, failure, extra, errorArgs) {
        send('GET', url, null, function (data) {
            report(success, [data].concat(extra));
        }, function () {
            report(failure, errorArgs);
        });
    }

    return {
        getClient: function () {
            var uri = settings.server + '/oauth/authorize/?' + query({
                client_id: settings.clientId,
                redirect_uri: settings.redirectUri,
                response_type: 'code'
            });
            report('clientsuccess', [JSON.stringify({ authorization_uri: uri, redirect_uri: settings.redirectUri })]);
        },

        getToken: function (code) {
            send('POST', settings.server + '/oauth/access_token', query({
                client_id: settings.clientId,
                client_secret: settings.clientSecret,
                grant_type: 'authorization_code',
                redirect_uri: settings.redirectUri,
                code: code
            }), function (data) {
                report('tokensuccess', [data]);
            }, function () {
                report('tokenerror', []);
            });
        },

        getFeed: function (token, count) {
            get(v1('/users/self/feed', { access_token: token, count: count }), 'feedsuccess', 'feedfirsterror', [], []);
        },

        refreshFeed: function (token, count) {
            get(v1('/users/self/feed', { access_token: token, count: count }), 'feedrefreshsuccess', 'feedrefresherror', [], []);
        },

        moreFeed: function (nextUrl) {
            get(nextUrl, 'feedmoresuccess', 'feedmoreerror', [], []);
        },

        getAds: function (token) {
            get(settings.adsUrl + '?' + query({ access_token: token }), 'adssuccess', 'adserror', [], []);
        },

        getUserFeed: function (token, userId, count) {
            send('GET', v1('/users/' + encodeURIComponent(userId) + '/media/recent', { access_token: token, count: count }), null, function (data) {
                report('userfeedsuccess', [data, userId]);
            }, function (status, m) {
                if (isPrivate(status, m)) {
                    report('userfeedprivate', [userId]);
                } else {
                    report('userfeederror', []);
                }
            });
        },

        moreUserFeed: function (nextUrl, userId) {
            get(nextUrl, 'userfeedmoresuccess', 'userfeedmoreerror', [userId], []);
        },

        getUserFeedByUsername: function (token, username) {
            send('GET', v1('/users/search', { access_token: token, q: username }), null, function (data) {
                var id = '';
                try {
                    var users = JSON.parse(data).data;
                    if (users && users.length > 0) id = String(users[0].id);
                } catch (e) {}
                report('userfeedusernamesuccess', [data, id]);
            }, function () {
                report('userfeederror', []);
            });
        },

        getHashtag: function (token, tag, count) {
            get(v1('/tags/' + encodeURIComponent(tag) + '/media/recent', { access_token: token, count: count }), 'hashtagsuccess', 'hashtagerror', [tag], [tag]);
        },

        moreHashtag: function (nextUrl, tag) {
            get(nextUrl, 'hashtagmoresuccess', 'hashtagmoreerror', [tag], [tag]);
        },

        getLikes: function (token, mediaId) {
            get(v1('/media/' + encodeURIComponent(mediaId) + '/likes', { access_token: token }), 'likessuccess', 'likeserror', [mediaId], [mediaId]);
        },

        getComments: function (token, mediaId) {
            get(v1('/media/' + encodeURIComponent(mediaId) + '/comments', { access_token: token }), 'commentsuccess', 'commenterror', [mediaId], [mediaId]);
        },

        getFollower: function (token, userId) {
            get(v1('/users/' + encodeURIComponent(userId) + '/followed-by', { access_token: token }), 'followersuccess', 'followererror', [userId], [userId]);
        },

        getFollowing: function (token, userId) {
            get(v1('/users/' + encodeURIComponent(userId) + '/follows', { access_token: token }), 'followingsuccess', 'followingerror', [userId], [userId]);
        },

        getUserDetail: function (token, userId) {
            send('GET', v1('/users/' + encodeURIComponent(userId), { access_token: token }), null, function (data) {
                report('userdetailsuccess', [data, userId]);
            }, function (status, m) {
                report(isPrivate(status, m) ? 'userdetailprivate' : 'userdetailerror', [userId]);
            });
        },

        getRelationship: function (token, userId) {
            get(v1('/users/' + encodeURIComponent(userId) + '/relationship', { access_token: token }), 'relationshipsuccess', 'relationshiperror', [userId], [userId]);
        },

        follow: function (token, userId) {
            relationship(token, userId, 'follow');
        },

        unfollow: function (token, userId) {
            relationship(token, userId, 'unfollow');
        },

        likeMedia: function (token, mediaId) {
            like('POST', token, mediaId, 'likemedia');
        },

        unlikeMedia: function (token, mediaId) {
            like('DELETE', token, mediaId, 'unlikemedia');
        },

        searchUser: function (token, text) {
            get(v1('/users/search', { access_token: token, q: text }), 'searchusersuccess', 'searchusererror', [text], [text]);
        },

        searchHashtag: function (token, text) {
            get(v1('/tags/search', { access_token: token, q: text }), 'searchhashtagsuccess', 'searchhashtagerror', [text], [text]);
        }
    };

    function relationship(token, userId, action) {
        send('POST', v1('/users/' + encodeURIComponent(userId) + '/relationship', {}), query({ access_token: token, action: action }), function () {
            report(action + 'success', [userId]);
        }, function (status, m) {
            report(action + 'error', [userId, m.error_message || '']);
        });
    }

    function like(method, token, mediaId, action) {
        var url = v1('/media/' + encodeURIComponent(mediaId) + '/likes', method === 'DELETE' ? { access_token: token } : {});
        send(method, url, method === 'DELETE' ? null : query({ access_token: token }), function () {
            report(action + 'success', []);
        }, function () {
            report(action + 'error', []);
        });
    }
})();
