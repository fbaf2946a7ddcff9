/*
 * Exercises the screens that talk to the sync server: listing and submitting client requests,
 * downloading a reply file, posting reminders and browsing offers. server.table(name) exposes the
 * server's rows as mutable maps. Tests use it both to add rows before a refresh and to read back
 * what the app posted. Each test starts the server in server() before any screen opens.
 */
package com.tornera.smartlink;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Requests, reminders and offers through the sync server stand-in (client S1 of company 7). */
public class PortalTest extends AppTest {

    @Before
    public void server() throws Exception {
        // Started before any activity because the home screens read from it as soon as they start,
        // as the first row counts show.
        startServer();
        set("client_type", "0");
        customer("C001", "Alpha");
    }

    @Test
    public void requestsAreListedFromTheServer() {
        RequestHome home = start(RequestHome.class);
        assertEquals(1, rows(home, R.id.RViewReq));
        // A copy of the first request with a new request_id is added on the server, and the sync
        // action brings it into the list.
        Map<String, String> second = new java.util.LinkedHashMap<>(server.table("requests").get(0));
        second.put("request_id", "5");
        server.table("requests").add(second);
        menu(home, R.id.action_synch);
        assertEquals(2, rows(home, R.id.RViewReq));
    }

    @Test
    public void aRequestIsSubmittedAndNumbered() {
        RequestActivity request = start(RequestActivity.class);
        Spinner types = request.findViewById(R.id.spinnerReqType);
        // The type spinner's listener is called directly with position 1, which the server then
        // holds as request_type "1".
        types.getOnItemSelectedListener().onItemSelected(types, null, 1, 1);
        type(request, R.id.edNotes, "statement for March");
        click(request, R.id.buttonCustomer);
        pickAccount(request, 0);
        click(request, R.id.buttonsubmitreq);
        // The new request is numbered 2 because one already exists, and it is stored with the
        // customer code and client code S1.
        assertEquals("Submit successful, Req No:2", text(request, R.id.tverrormess));
        Map<String, String> saved = server.table("requests").get(1);
        assertEquals("1", saved.get("request_type"));
        assertEquals("C001", saved.get("cust_code"));
        assertEquals("S1", saved.get("client_code"));
    }

    @Test
    public void withNoWebUrlARequestOpensTheWebSettings() {
        set("web_url", "");
        // With web_url blank, submitting opens settings at the WEB option instead of posting the
        // request.
        RequestActivity request = start(RequestActivity.class);
        Spinner types = request.findViewById(R.id.spinnerReqType);
        types.getOnItemSelectedListener().onItemSelected(types, null, 0, 0);
        type(request, R.id.edNotes, "ledger");
        click(request, R.id.buttonCustomer);
        pickAccount(request, 0);
        click(request, R.id.buttonsubmitreq);
        Intent settings = next(request, SettingsActivity.class);
        assertEquals("WEB", settings.getStringExtra("Option"));
    }

    @Test
    public void replyFileIsDownloadedOpenedAndTheRequestDeleted() throws Exception {
        RequestHome home = start(RequestHome.class);
        clickRow((ListView) home.findViewById(R.id.RViewReq), 0);
        Requestview view = start(next(home, Requestview.class), Requestview.class);
        click(view, R.id.imageButton);
        // The reply is saved under external storage as smartlink/1_ledger.pdf and must match the
        // served file byte for byte; it is then opened through a content URI.
        File saved = new File(Environment.getExternalStorageDirectory(), "smartlink/1_ledger.pdf");
        assertArrayEquals(Files.readAllBytes(new File("src/test/resources/sync/reply.pdf").toPath()), Files.readAllBytes(saved.toPath()));
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());

        // Deleting flags the request as deleted on the server and removes the local
        // Client_Requests copy.
        click(view, R.id.buttonDelete);
        confirm();
        assertEquals("1", server.table("requests").get(0).get("deleted"));
        assertEquals("0", query("select count(*) from Client_Requests"));
    }

    @Test
    public void aReminderIsPostedAndCountedOnTheHomeBadge() {
        MainActivity main = start(MainActivity.class);
        // The home screen counts the one reminder already on the server.
        assertEquals(Integer.valueOf(1), main.remindersCount);
        GridView grid = main.findViewById(R.id.gridmenu);
        grid.performItemClick(null, 2, 2);
        ReminderActivity reminder = start(next(main, ReminderActivity.class), ReminderActivity.class);
        click(reminder, R.id.editTextDate);
        // button1 is the dialog's positive button, so the date picker's default date is accepted.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        type(reminder, R.id.edNotes, "collect cheque");
        click(reminder, R.id.buttonCustomer);
        pickAccount(reminder, 0);
        click(reminder, R.id.buttonsubmitreq);
        assertEquals("Submit successful, Rem No:2", text(reminder, R.id.tverrormess));
        assertEquals("C001", server.table("reminders").get(1).get("cust_code"));
        // A newly started home screen must count the reminder just posted.
        assertEquals(Integer.valueOf(2), start(MainActivity.class).remindersCount);
    }

    @Test
    public void offersWithThumbnailsAndTheFullImage() {
        OfferActivity offers = start(OfferActivity.class);
        ListView list = offers.findViewById(R.id.RViewOffer);
        // Only one offer is listed at first; giving the second an end date far in the future lets
        // the refresh add it.
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        idle();
        assertTrue(((ImageView) row.findViewById(R.id.imgthump)).getDrawable() instanceof BitmapDrawable);
        server.table("offers").get(1).put("end_date", "2099-01-01 00:00:00");
        SwipeRefreshLayout refresh = offers.findViewById(R.id.refreshview);
        ((SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        idle();
        assertEquals(2, list.getAdapter().getCount());

        clickRow(list, 0);
        OfferView view = start(next(offers, OfferView.class), OfferView.class);
        // Opening an offer shows its full image as a bitmap.
        assertTrue(((ImageView) view.findViewById(R.id.imageviewphoto)).getDrawable() instanceof BitmapDrawable);
    }
}
