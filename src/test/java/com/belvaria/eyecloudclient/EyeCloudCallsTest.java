/*
 * Calls CallEyeCloudRemote and CallEyeCloudHost against one EyeCloudServer seeded with two periods
 * and one card. Results come back through Holder fields plus a long status that is 0 on success,
 * and the server's remoteLog records what each remote call did. The transaction number from the
 * verification log feeds the host's Confirm, so the steps must run in this order.
 */
package com.belvaria.eyecloudclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belvaria.eyecloudclient.EyeCloudClient.Holder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import standin.EyeCloudServer;

@RunWith(RobolectricTestRunner.class)
public class EyeCloudCallsTest {

    @Test
    public void remoteChecksCardsAndPeriodsAndLogsVerificationsThatTheHostConfirms() throws Exception {
        EyeCloudServer server = EyeCloudServer.start(0);
        try {
            // Only period 7 covers today: period 6 ended 11 days ago, and period 7 runs from 10
            // days back to 20 days ahead.
            EyeCloudServer.Period past = new EyeCloudServer.Period(), now = new EyeCloudServer.Period();
            past.id = 6;
            past.from = LocalDate.now().minusDays(40);
            past.to = LocalDate.now().minusDays(11);
            now.id = 7;
            now.from = LocalDate.now().minusDays(10);
            now.to = LocalDate.now().plusDays(20);
            server.periods.add(past);
            server.periods.add(now);
            EyeCloudServer.Card card = new EyeCloudServer.Card();
            card.cardNo = "C-42";
            card.caseNo = "CASE-9";
            card.hhListId = "HH-3";
            card.newCard = "N";
            server.cards.add(card);
            String url = "http://" + server.address() + "/eyecloudremote/eyecloudremote.asmx";
            CallEyeCloudRemote remote = new CallEyeCloudRemote(url);

            Holder<String> caseNo = new Holder<>(), hhListId = new Holder<>(), newCard = new Holder<>(), statusStr = new Holder<>();
            Holder<Long> periodId = new Holder<>(), statusVal = new Holder<>();
            // A known card fills caseNo, hhListId, newCard and the current period id 7, with
            // status 0.
            assertEquals(0L, (long) remote.Do_CheckCard(caseNo, "C-42", "Desk 1", "V1", periodId, hhListId, newCard, statusVal, statusStr));
            assertEquals("CASE-9 HH-3 N 7 0", caseNo.value + " " + hhListId.value + " " + newCard.value + " " + periodId.value + " " + statusVal.value);
            // An unknown card number gives a nonzero status.
            remote.Do_CheckCard(new Holder<>(), "C-43", "Desk 1", "V1", periodId, hhListId, newCard, statusVal, statusStr);
            assertNotEquals(0L, (long) statusVal.value);

            Holder<String> from = new Holder<>(), to = new Holder<>(), messages = new Holder<>();
            assertEquals(0L, (long) remote.Do_CheckPeriod(periodId, from, to, messages, statusVal, statusStr));
            assertEquals(7L, (long) periodId.value);
            // The dates come back in LocalDate's text form, and the message counts the 20 days
            // left in period 7.
            assertEquals(now.from + " " + now.to + " Ends in 20 days.", from.value + " " + to.value + " " + messages.value);

            Holder<String> transNo = new Holder<>();
            // The logged verification yields transNo, which Confirm uses below.
            assertEquals(0L, (long) remote.Do_EyeVerifyLog("<PIN>100001</PIN>", true, 7L, "HH-3", transNo, statusVal, statusStr));
            assertEquals("verify <PIN>100001</PIN> true 7 HH-3", server.remoteLog.get(0));
            assertEquals(0L, (long) remote.Do_Res());

            // A TotalTime holder that still holds the last relay's seconds goes out as a double.
            Holder<Double> totalTime = new Holder<>();
            totalTime.value = 1.5;
            remote.Do_EyeCloudWG2(url, "<Function>Recog</Function>", new Holder<>(), new Holder<>(), totalTime, statusVal, statusStr);
            // Passes unless the relay returns -1045, and statusStr is shown as the failure message
            // if it does.
            assertNotEquals(statusStr.value, -1045L, (long) statusVal.value);
            assertTrue(server.remoteLog.get(1).startsWith("relay Recog to " + url));

            CallEyeCloudHost host = new CallEyeCloudHost(url);
            assertEquals(0L, (long) host.Confirm(transNo.value, "A1", "R1", "", statusVal, statusStr));
            assertEquals(0L, (long) statusVal.value);
            // A transaction number confirms only once: repeating it, or sending an unknown number,
            // gives a nonzero status.
            for (String number : new String[] {transNo.value, "999"}) {
                host.Confirm(number, "A1", "R1", "", statusVal, statusStr);
                assertNotEquals(number, 0L, (long) statusVal.value);
            }
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server down.
            server.stop();
        }
    }
}
