/*
 * Receives result notifications from the web layer through Cordova and passes each one to a static
 * handler on App. The single execute method compares the action string against a fixed set of
 * names. For most names it reads zero, one or two strings from the argument array on the calling
 * thread. It then schedules a task on Cordova's thread pool that calls the matching App method and
 * completes the callback. The plugin keeps no state of its own between calls; anything that
 * persists lives in static state reached through App.
 */
package org.apache.cordova.plugin;

import com.weldavo.instazoom.App;
import com.weldavo.instazoom.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no per-instance state. Cordova creates the plugin and routes each exec call from the web
 * layer into execute, so every behaviour of this class lives in that one method.
 */
public class InstaPlugin extends CordovaPlugin {

    /**
     * Log tag shared by the debug messages below. The messages mirror the action names, so the log
     * shows which branch matched before its task runs.
     */
    private static String TAG = "InstaPlugin";

    /**
     * Returns true once an action name matches, whether or not any work was scheduled, so the
     * result reports only that the name was recognized. The real outcome reaches JavaScript later
     * through callbackContext, from a pool thread. JSONException is declared because argument
     * reads happen here, before scheduling, where a checked exception can still propagate;
     * Runnable.run cannot throw one.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Comparisons are exact and case-sensitive and are tested top to bottom, so the first
        // equal name wins. A new action needs a name distinct from every existing one.
        if (action.equals("tokenready")) {
            Log.d(TAG, "tokenready");
            // Handing work to the pool lets execute return at once rather than block Cordova's
            // calling thread while App handles the event. The App call comes before success(), so
            // the JavaScript callback fires only after the handler has returned. Nothing here
            // orders tasks from separate execute calls relative to one another.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.tokenReady();
                    callbackContext.success();
                }
            });
        } else if (action.equals("clientsuccess")) {
            Log.d(TAG, "clientsuccess");
            // A single string payload is expected at index 0, and any extra entries are ignored.
            // An empty array takes the error path instead: for example, exec with [] calls
            // App.clientError and rejects with "no data".
            if (args.length() > 0) {
                // Read before scheduling and held in a final local, which the anonymous Runnable
                // needs in order to capture it. Reading it here also lets a bad entry surface as a
                // JSONException from execute itself.
                final String data = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.clientSuccess(data);
                        callbackContext.success();
                    }
                });
            } else {
                // The missing-payload path still goes through the pool, so App.clientError and the
                // rejection follow the same threading as the success path.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.clientError();
                        callbackContext.error("no data");
                    }
                });
            }


        } else if (action.equals("clienterror")) {
            Log.d(TAG, "clienterror");

            // clienterror carries no arguments, and the callback resolves with success even though
            // an error is reported. success() here acknowledges delivery to App rather than
            // signalling the outcome.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.clientError();
                    callbackContext.success();
                }
            });

        } else if (action.equals("tokensuccess")) {
            Log.d(TAG, "tokensuccess");
            // Same shape as clientsuccess: one payload at index 0, with App.tokenError and a "no
            // data" rejection when the array is empty.
            if (args.length() > 0) {
                final String data = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.tokenSuccess(data);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.tokenError();
                        callbackContext.error("no data");
                    }
                });
            }


        } else if (action.equals("tokenerror")) {
            Log.d(TAG, "tokenerror");
            // No arguments are read; App.tokenError runs and the callback resolves with success.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.tokenError();
                    callbackContext.success();
                }
            });


        } else if (action.equals("feedsuccess")) {
            Log.d(TAG, "feedsuccess");
            // The feedsuccess action maps to App's first-load handlers. An empty array calls
            // App.feedFirstError and rejects with "no data".
            if (args.length() > 0) {
                final String data = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.feedFirstSuccess(data);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.feedFirstError();
                        callbackContext.error("no data");
                    }
                });
            }

        } else if (action.equals("feedrefreshsuccess")) {
            Log.d(TAG, "feedrefreshsuccess");
            // The payload goes to App.feedSuccess. A missing payload routes to App.feedError, not
            // App.feedRefreshError, which is reached only through the feedrefresherror action
            // below.
            if (args.length() > 0) {
                final String data = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.feedSuccess(data);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.feedError();
                        callbackContext.error("no data");
                    }
                });
            }


        } else if (action.equals("feedmoresuccess")) {
            Log.d(TAG, "feedmoresuccess");
            // This is the paging variant. The payload at index 0 goes to App.feedMoreSuccess, and
            // an empty array calls App.feedMoreError before rejecting.
            if (args.length() > 0) {
                final String data = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.feedMoreSuccess(data);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.feedMoreError();
                        callbackContext.error("no data");
                    }
                });
            }


        } else if (action.equals("feederror")) {
            // Four feed error actions follow, each with its own App target: feederror to
            // feedError, feedfirsterror to feedFirstError, feedrefresherror to feedRefreshError
            // and feedmoreerror to feedMoreError. None reads arguments, and each resolves with
            // success after the call.
            Log.d(TAG, "feederror");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.feedError();
                    callbackContext.success();
                }
            });


        } else if (action.equals("feedfirsterror")) {
            Log.d(TAG, "feedfirsterror");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.feedFirstError();
                    callbackContext.success();
                }
            });

        } else if (action.equals("feedrefresherror")) {
            Log.d(TAG, "feedrefresherror");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.feedRefreshError();
                    callbackContext.success();
                }
            });


        } else if (action.equals("feedmoreerror")) {
            Log.d(TAG, "feedmoreerror");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.feedMoreError();
                    callbackContext.success();
                }
            });


        } else if (action.equals("likemediasuccess")) {
            // The like and unlike media actions, success or error, touch no App state. They only
            // resolve the callback, still through the pool, so the JavaScript side gets an
            // asynchronous reply like every other branch.
            Log.d(TAG, "likemediasuccess");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });


        } else if (action.equals("likemediaerror")) {
            Log.d(TAG, "likemediaerror");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });


        } else if (action.equals("unlikemediasuccess")) {
            Log.d(TAG, "unlikemediasuccess");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });

        } else if (action.equals("unlikemediaerror")) {
            Log.d(TAG, "unlikemediaerror");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });


        } else if (action.equals("userfeedsuccess")) {
            Log.d(TAG, "userfeedsuccess");
            // Two strings are required here: the payload at index 0 and a user id at index 1.
            // length() > 1 means at least two, so ["{...}", "42"] calls App.userFeedSuccess(data,
            // "42"), while ["{...}"] alone falls to App.userFeedError and the "no data" rejection.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedError();
                        callbackContext.error("no data");
                    }
                });
            }

        } else if (action.equals("userfeedusernamesuccess")) {
            // Same two-argument layout. The second string goes to App.userFeedUsernameSuccess as
            // userId, and a short array reuses App.userFeedError.
            Log.d(TAG, "userfeedusernamesuccess");
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedUsernameSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedError();
                        callbackContext.error("no data");
                    }
                });
            }

        } else if (action.equals("userfeedmoresuccess")) {
            Log.d(TAG, "userfeedmoresuccess");
            // Two-argument paging variant. A short array calls App.userFeedMoreError rather than
            // App.userFeedError before rejecting.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedMoreSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedMoreError();
                        callbackContext.error("no data");
                    }
                });
            }

        } else if (action.equals("userfeedprivate")) {
            Log.d(TAG, "userfeedprivate");
            // Only the user id is sent, at index 0. The branch schedules work only when that entry
            // is present.
            if (args.length() > 0) {
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userFeedPrivate(userId);
                        callbackContext.success();
                    }
                });
            }

        } else if (action.equals("userfeederror")) {
            Log.d(TAG, "userfeederror");
            // No arguments are read; App.userFeedError runs and the callback resolves with
            // success.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.userFeedError();
                    callbackContext.success();
                }
            });

        } else if (action.equals("userfeedmoreerror")) {
            Log.d(TAG, "userfeedmoreerror");
            // No arguments are read; App.userFeedMoreError runs and the callback resolves with
            // success.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.userFeedMoreError();
                    callbackContext.success();
                }
            });


        } else if (action.equals("hashtagsuccess")) {
            Log.d(TAG, "hashtagsuccess");
            // From here on, branches with a length check have no else. When the array is too short
            // nothing is scheduled, and execute still returns true. Here index 0 is the payload
            // and index 1 the hashtag, both forwarded to App.hashtagSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String hashtag = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.hashtagSuccess(data, hashtag);
                        callbackContext.success();
                    }
                });
            }

        } else if (action.equals("hashtagmoresuccess")) {
            Log.d(TAG, "hashtagmoresuccess");
            // Same layout as hashtagsuccess; both strings go to App.hashtagMoreSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String hashtag = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.hashtagMoreSuccess(data, hashtag);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("hashtagerror")) {
            Log.d(TAG, "hashtagerror");
            // The hashtag error variants carry only the hashtag, at index 0, which is passed to
            // App.hashtagError.
            if (args.length() > 0) {
                final String hashtag = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.hashtagError(hashtag);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("hashtagmoreerror")) {
            Log.d(TAG, "hashtagmoreerror");
            // Same single-argument layout; the hashtag goes to App.hashtagMoreError.
            if (args.length() > 0) {
                final String hashtag = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.hashtagMoreError(hashtag);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("likessuccess")) {
            Log.d(TAG, "likessucess");
            // Index 0 is the payload and index 1 an id, forwarded in that order to
            // App.likesSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String id = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.likesSuccess(data, id);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("likeserror")) {
            Log.d(TAG, "likeserror");
            // Only the id is sent, at index 0, and it is passed to App.likesError.
            if (args.length() > 0) {
                final String id = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.likesError(id);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("commentsuccess")) {
            Log.d(TAG, "commentsuccess");
            // The payload at index 0 and the id at index 1 go to App.commentSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String id = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.commentSuccess(data, id);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("commenterror")) {
            Log.d(TAG, "commenterror");
            // Only the id, at index 0, is passed to App.commentError.
            if (args.length() > 0) {
                final String id = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.commentError(id);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("followersuccess")) {
            Log.d(TAG, "followersuccess");
            // The payload at index 0 and the user id at index 1 go to App.followerSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.followerSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("followererror")) {
            Log.d(TAG, "followererror");
            // Only the user id, at index 0, is passed to App.followerError.
            if (args.length() > 0) {
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.followerError(userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("followingsuccess")) {
            Log.d(TAG, "followingsuccess");
            // Same two-argument layout, forwarded to App.followingSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.followingSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("followingerror")) {
            Log.d(TAG, "followingerror");
            // Only the user id, at index 0, is passed to App.followingError.
            if (args.length() > 0) {
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.followingError(userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("userdetailsuccess")) {
            Log.d(TAG, "userdetailsuccess");
            // The payload at index 0 and the user id at index 1 go to App.userDetailSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userDetailSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            }

        } else if (action.equals("userdetailerror")) {
            Log.d(TAG, "userdetailerror");
            // Requires at least one argument but reads none of them and makes no App call. It only
            // resolves the callback.
            if (args.length() > 0) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("userdetailprivate")) {
            Log.d(TAG, "userdetailprivate");
            // Only the user id, at index 0, is passed to App.userDetailPrivate.
            if (args.length() > 0) {
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.userDetailPrivate(userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("relationshipsuccess")) {
            Log.d(TAG, "relationshipsuccess");
            // The payload at index 0 and the user id at index 1 go to App.relationshipSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String userId = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.relationshipSuccess(data, userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("relationshiperror")) {
            Log.d(TAG, "relationshiperror");
            // Only the user id, at index 0, is passed to App.relationshipError.
            if (args.length() > 0) {
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.relationshipError(userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("followsuccess")) {
            Log.d(TAG, "followsuccess");
            // The follow and unfollow successes carry just the user id at index 0.
            if (args.length() > 0) {
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.followSuccess(userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("followerror")) {
            Log.d(TAG, "followerror");
            // The argument order differs from the payload branches: index 0 is the user id and
            // index 1 a message. Both go to App.followError in that order, and fewer than two
            // entries schedules nothing.
            if (args.length() > 1) {
                final String userId = args.getString(0);
                final String message = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.followError(userId, message);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("unfollowsuccess")) {
            Log.d(TAG, "unfollowsuccess");
            if (args.length() > 0) {
                // Only the user id, at index 0, is passed to App.unfollowSuccess.
                final String userId = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.unfollowSuccess(userId);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("unfollowerror")) {
            Log.d(TAG, "unfollowerror");
            // Same user id and message layout as followerror, forwarded to App.unfollowError.
            if (args.length() > 1) {
                final String userId = args.getString(0);
                final String message = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.unfollowError(userId, message);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("searchusersuccess")) {
            Log.d(TAG, "searchusersuccess");
            // Index 0 is the result payload and index 1 the query it answers; both go to
            // App.searchUserSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String query = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.searchUserSuccess(data, query);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("searchusererror")) {
            Log.d(TAG, "searchusererror");
            // The error variant carries only the query, at index 0, passed to App.searchUserError.
            if (args.length() > 0) {
                final String query = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.searchUserError(query);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("searchhashtagsuccess")) {
            Log.d(TAG, "searchhashtagsuccess");
            // Same payload and query layout as searchusersuccess, forwarded to
            // App.searchHashtagSuccess.
            if (args.length() > 1) {
                final String data = args.getString(0);
                final String query = args.getString(1);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.searchHashtagSuccess(data, query);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("searchhashtagerror")) {
            Log.d(TAG, "searchhashtagerror");
            // Only the query, at index 0, is passed to App.searchHashtagError.
            if (args.length() > 0) {
                final String query = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.searchHashtagError(query);
                        callbackContext.success();
                    }
                });
            }


        } else if (action.equals("tokenexpired")) {
            Log.d(TAG, "tokenexpired");

            // No arguments are read. App.tokenExpired runs on the pool, then the callback resolves
            // with success.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.tokenExpired();
                    callbackContext.success();
                }
            });


        } else if (action.equals("adssuccess")) {
            Log.d(TAG, "adssuccess");

            // One payload at index 0 goes to App.adsSuccess. An empty array schedules nothing.
            if (args.length() > 0) {
                final String data = args.getString(0);
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        App.adsSuccess(data);
                        callbackContext.success();
                    }
                });
            }

        } else if (action.equals("adserror")) {
            Log.d(TAG, "adserror");
            // No App call is made; the callback is only resolved.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });


        } else if (action.equals("networkerror")) {
            Log.d(TAG, "networkerror");
            // No arguments are read. App.networkError runs, then the callback resolves with
            // success.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    App.networkError();
                    callbackContext.success();
                }
            });

        } else if (action.equals("back")) {
            Log.d(TAG, "back");
           // Unlike every other branch, back runs synchronously on the thread that called execute
           // rather than on the pool. It is skipped when App.app is null and passes null to back.
           if (App.app != null)  {
               App.app.back(null);
            }
            // Returns false after handling, the same value an unrecognized action gets. The
            // callback is not touched on this path.
            return false;

        } else {
            // Any other action name ends here. No task is scheduled, and false tells Cordova the
            // action was not handled.
            return false;
        }

        // Reached by every matched branch except back, including those whose length check
        // scheduled nothing.
        return true;
    }
}
