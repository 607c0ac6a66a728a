/*
 * Checks the rules the SDK's database tasks keep for stored chat rows: stanza-id deduplication,
 * storing rows without an image, the three status update tasks and multiple delete. Rows go in
 * through KapchatTestSupport.store and are read back with KapchatReadAllMesages. The tasks answer
 * through the IkapchatMessages callback, which Answers records. Each task runs through execute()
 * followed by idle(), so its result is in place before the asserts.
 */
package com.solnebex.kapchatsdk.database;

import static com.solnebex.kapchatsdk.KapchatTestSupport.context;
import static com.solnebex.kapchatsdk.KapchatTestSupport.idle;
import static com.solnebex.kapchatsdk.KapchatTestSupport.row;
import static com.solnebex.kapchatsdk.KapchatTestSupport.store;
import static org.junit.Assert.assertEquals;

import com.solnebex.kapchatsdk.KapchatMessageList;
import com.solnebex.kapchatsdk.KapchatMultipleDelete;
import com.solnebex.kapchatsdk.KapchatTestSupport;
import com.solnebex.kapchatsdk.KapchatUpdateMessageStatus;
import com.solnebex.kapchatsdk.helper.KapchatReadAllMesages;
import com.solnebex.kapchatsdk.helper.KapchatUpdateConversationId;
import com.solnebex.kapchatsdk.interfaces.IkapchatMessages;
import com.solnebex.kapchatsdk.structure.KapchatUpdateAttachmentMessageStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KapchatDatabaseRulesTest {
    /** Records what the database tasks answer. */
    static class Answers implements IkapchatMessages {
        /**
         * The list handed to getMessageList by the last read, as given by the task.
         */
        ArrayList<KapchatMessageList> rows;
        /**
         * The conversation ids of the last multiple delete, or null when the task reported that it
         * did not clear.
         */
        ArrayList<String> deleted;

        public void readMessageList(int conditionLimit) {
        }

        public void getMessageList(ArrayList<KapchatMessageList> messageList) {
            rows = messageList;
        }

        public void getPaginationList(ArrayList<KapchatMessageList> messageList) {
        }

        public void updateMessageList(Boolean isUpdate, ArrayList<KapchatMessageList> messageList) {
        }

        public void clearMultiple(Boolean clear, ArrayList<String> conversationIdLists) {
            deleted = clear ? conversationIdLists : null;
        }

        public void clearMessages(Boolean clear) {
        }
    }

    @Before
    public void setUp() throws Exception {
        KapchatTestSupport.reset();
    }

    /** All rows, oldest first. */
    private ArrayList<KapchatMessageList> rows() {
        Answers answers = new Answers();
        // Limit 0 is what this helper passes to read every row; the callback fills answers.rows
        // during idle().
        new KapchatReadAllMesages(context(), answers, 0).execute();
        idle();
        ArrayList<KapchatMessageList> rows = new ArrayList<>(answers.rows);
        // The task answers newest first, so the copy is reversed to give oldest first by send
        // date.
        java.util.Collections.reverse(rows);
        return rows;
    }

    @Test
    public void aStanzaIdIsStoredOnceButIdZeroAlways() {
        // Within one store call, "b" repeats stanza id s1 and is dropped, while the two rows with
        // id "0" are both kept.
        store(row("a", "1", "1", "s1", 1000), row("b", "1", "1", "s1", 2000),
                row("c", "2", "2", "0", 3000), row("d", "2", "2", "0", 4000));
        // A later store with s1 again is also dropped, so the check is against stored rows and not
        // only within one batch.
        store(row("e", "1", "1", "s1", 5000));

        ArrayList<KapchatMessageList> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("a", rows.get(0).getMessage());
        assertEquals("c", rows.get(1).getMessage());
        assertEquals("d", rows.get(2).getMessage());
    }

    @Test
    public void aRowWithoutImageIsStored() {
        KapchatMessageList text = row("text", "1", "1", "s1", 1000);
        text.setBlob(null);
        store(text);

        // A null blob must not stop the insert; stored() gives one string per row.
        assertEquals(Arrays.asList("1/1/text"), KapchatTestSupport.stored());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void updatesByStanzaIdAndByConversationId() {
        // Conversation ids are assigned by the database, so they are read back before the updates
        // below.
        store(row("a", "2", "2", "s1", 1000), row("b", "2", "5", "0", 2000), row("c", "2", "2", "s3", 3000));
        ArrayList<KapchatMessageList> rows = rows();

        KapchatMessageList sent = row("a", "2", "1", "s1", 1500);
        // Matched by stanza id s1: row "a" takes the new status and send date, 1500, from the row
        // passed in. The null second argument means no listener is told.
        new KapchatUpdateMessageStatus(context(), null).execute(new ArrayList<>(Arrays.asList(sent)));
        KapchatMessageList uploaded = new KapchatMessageList();
        uploaded.setConversationId(rows.get(1).getConversationId());
        uploaded.setStanzaId("s2");
        uploaded.setMessageStatus("1");
        uploaded.setSendDate("2500");
        // Row "b" has stanza id "0", so it is matched by conversation id and takes the new stanza
        // id, status and send date.
        new KapchatUpdateAttachmentMessageStatus(context(), null).execute(new ArrayList<>(Arrays.asList(uploaded)));
        KapchatMessageList downloading = new KapchatMessageList();
        downloading.setConversationId(rows.get(2).getConversationId());
        downloading.setMessageStatus("11");
        // Matched by conversation id, row "c" takes only the status; its send date stays 3000, as
        // the last assert checks.
        new KapchatUpdateConversationId(context(), null).execute(new ArrayList<>(Arrays.asList(downloading)));
        idle();

        rows = rows();
        assertEquals("1", rows.get(0).getMessageStatus());
        assertEquals("1500", rows.get(0).getSendDate());
        assertEquals("s2", rows.get(1).getStanzaId());
        assertEquals("1", rows.get(1).getMessageStatus());
        assertEquals("2500", rows.get(1).getSendDate());
        assertEquals("11", rows.get(2).getMessageStatus());
        assertEquals("3000", rows.get(2).getSendDate());
    }

    @Test
    public void multipleDeleteRemovesExactlyTheGivenRows() {
        store(row("a", "1", "1", "s1", 1000), row("b", "1", "1", "s2", 2000), row("c", "1", "1", "s3", 3000));
        ArrayList<KapchatMessageList> rows = rows();
        // The first and third rows, leaving "b" in the middle as the only survivor.
        ArrayList<String> ids = new ArrayList<>(Arrays.asList(rows.get(0).getConversationId(), rows.get(2).getConversationId()));

        Answers answers = new Answers();
        new KapchatMultipleDelete(context(), answers, ids).execute();
        idle();

        // The callback must pass back the same ids it was given, in order.
        assertEquals(ids, answers.deleted);
        rows = rows();
        assertEquals(1, rows.size());
        assertEquals("b", rows.get(0).getMessage());
    }
}
