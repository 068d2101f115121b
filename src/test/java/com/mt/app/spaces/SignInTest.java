/*
 * Tests SpacesApp.userSignIn against the site server, off the main thread. With the right
 * password, the account of user 101 named Alisa is stored in AppAccountManager. A wrong password
 * throws an exception whose message is the app's text for the wrong-login code.
 */
package com.mt.app.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mt.app.spaces.Api.ApiConst;
import com.mt.app.spaces.Api.ApiQuery;
import com.mt.app.spaces.User.Account.AppAccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Sign-in through SpacesApp.userSignIn against the stand-in server (a worker thread, as the app does). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Rule public SiteRule site = new SiteRule();

    /**
     * Submits the task to a new single-thread executor and waits for it. An ExecutionException is
     * unwrapped, so the test catches the exception the task itself threw.
     */
    static <T> T offMain(Callable<T> task) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(task).get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void signsInAndStoresTheAccount() throws Exception {
        // The sign-in request is built on the site's host, so it is set first.
        Const.setHost(Const.SPACES.HOST);
        assertTrue(offMain(() -> SpacesApp.getInstance().userSignIn("Alisa", "alisa123")));
        AppAccountManager accounts = AppAccountManager.getInstance();
        assertTrue(accounts.isAuth());
        assertEquals(101, (int) accounts.getUserId());
        assertEquals("Alisa", accounts.getAccountUserName());
    }

    @Test
    public void wrongPasswordGivesTheServersCodeMessage() throws Exception {
        Const.setHost(Const.SPACES.HOST);
        try {
            offMain(() -> SpacesApp.getInstance().userSignIn("Alisa", "wrong"));
            fail();
        } catch (Exception e) {
            // The message must match the text getCodeString gives for that code, so the error
            // shown comes from the server's code.
            assertEquals(ApiQuery.getCodeString(ApiConst.API_CODE.AUTH.ERR_WRONG_LOGIN_OR_PASSWORD), e.getMessage());
        }
    }
}
