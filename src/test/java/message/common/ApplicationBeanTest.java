package message.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import message.CapturedOutput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.SmartphoneService;

/**
 * ApplicationBean's request calls against the stand-in service on its defaults, set up as the
 * HTTP client's main does; then the contact and entity lists.
 */
public class ApplicationBeanTest {
    /**
     * The service prints this prefix and the request's query for each POST, so each check appends
     * the query it expects.
     */
    private static final String sLogged = "SmartphoneService answers POST /console/SmartphoneService?formAction=";
    private SmartphoneService ss;
    private CapturedOutput out;

    @Before
    public void setUp() throws Exception {
        out = new CapturedOutput();
        IPList.init("127.0.0.1", "127.0.0.1");
        VoceraProfile.init();
        ss = new SmartphoneService("127.0.0.1", 80);
        ss.start();
    }

    @After
    public void tearDown() {
        ss.stop();
        out.close();
    }

    @Test
    public void requestCallsAreAnswered() throws Exception {
        // Capacity 1: a second callback before the poll would make add throw on the callback
        // thread.
        final BlockingQueue<String> q = new ArrayBlockingQueue<String>(1);
        ApplicationBean ab = ApplicationBean.getInstance();
        ab.addNewContactAddedListener((sData, sSelectedCode) -> q.add(sData));
        ab.addContact(new CodeElement("bob", "Bob Smith"));
        String sData = q.poll(10, TimeUnit.SECONDS);
        assertTrue(sData.contains("<parameter name=\"contactid\">bob</parameter><parameter name=\"contactname\">Bob Smith</parameter>"));
        out.await("[Info Alert] Contact added to Favorites successfully");

        StringBuffer sb = new StringBuffer();
        // sb collects any error text. It must still be empty at the end, which shows that none of
        // the calls reported an error.
        assertTrue(ab.sendMessageRequest("bob", "Lunch at noon", sb));
        out.await(sLogged + "sendMessage&recipient=bob&message=Lunch%20at%20noon");
        assertTrue(ab.sendMessageResponse(2, "Accept", sb));
        out.await(sLogged + "sendMessageResponse&seqno=2&response=Accept");
        assertTrue(ab.changeMessageStatusSyncRequest(2, 3, true, sb));
        out.await(sLogged + "changeMessageStatus&seqno=2&status=3&set=true");
        // The asynchronous call returns nothing. Its two sequence numbers become repeated seqno
        // parameters in one request.
        ab.changeMultiMessageStatusASyncRequest(new String[] {"1", "2"}, 2, false);
        out.await(sLogged + "changeMessageStatus&seqno=1&seqno=2&status=2&set=false");
        assertEquals("", sb.toString());
    }

    @Test
    public void errorAnswersAndADownServerReachNoData() throws Exception {
        ss.stop();
        // The service is replaced by a bare HttpServer on the same port that answers every path
        // with an error document. The bean shows that document as an alert.
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        hs.createContext("/", he -> {
            byte[] by = "<?xml version=\"1.0\"?><error>Refused</error>".getBytes();
            he.sendResponseHeaders(200, by.length);
            he.getResponseBody().write(by);
            he.close();
        });
        hs.start();
        try {
            ApplicationBean.getInstance().sendPing();
            out.await("[Info Alert] <?xml version=\"1.0\"?><error>Refused</error>");
        } finally {
            hs.stop(0);
        }
        // With nothing listening any more, one ping prints both the system error and the alert.
        ApplicationBean.getInstance().sendPing();
        out.await("[SystemError] HttpServer is down...", "[Info Alert] HttpServer is down...");
    }

    @Test
    public void anUnsetServerListHasNoNextServer() {
        // The fields are cleared directly to check that getNextIP returns null instead of failing
        // when no list was set.
        IPList.ssIPList = null;
        IPList.sCurrentIP = null;
        assertNull(IPList.getNextIP());
    }

    @Test
    public void readsContactList() throws Exception {
        Contact[] ca = Contact.fromXMLList(Util.createParser("<contactlist><contactcount>2</contactcount>"
                + "<contact><createdby>ad</createdby><type>u</type><username>bob</username><fullname>Bob Smith</fullname>"
                + "<phone>5551</phone><status>2</status></contact>"
                + "<contact><createdby>ud</createdby><type>p</type><username>plumber</username><fullname>Plumber</fullname>"
                + "<site>East</site><phone>5552</phone><status>1</status></contact></contactlist>"));
        CodeElementList cel = Contact.getContactElementList(ca);
        ContactElement ce = (ContactElement) cel.elementAt(0);
        // In this data, createdby ad gives the admin-defined category and ud the user-defined one;
        // the phone and status fields come through.
        assertEquals("bob|Bob Smith|u|5551|2", ce.getCode() + "|" + ce.getName() + "|" + ce.getType() + "|" + ce.getPhone() + "|" + ce.iStatus);
        assertEquals(ContactElement.ccAdminDefined, ce.getCategory());
        ce = (ContactElement) cel.elementAt(1);
        assertEquals("plumber|Plumber|p|5552|1", ce.getCode() + "|" + ce.getName() + "|" + ce.getType() + "|" + ce.getPhone() + "|" + ce.iStatus);
        assertEquals(ContactElement.ccUserDefined, ce.getCategory());

        // Round trip: nextTag moves the parser onto the contact's start tag, where fromXML begins,
        // and the rebuilt contact must give the same XML.
        org.kxml2.io.KXmlParser parser = Util.createParser(ca[1].toXML());
        parser.nextTag();
        Contact c = new Contact();
        c.fromXML(parser);
        assertEquals(ca[1].toXML(), c.toXML());
    }

    @Test
    public void readsEntityList() throws Exception {
        Entity[] ea = Entity.fromXMLList(Util.createParser("<entitylist><entitycount>2</entitycount>"
                + "<entity><type>g</type><name>g-icu</name><fullname>ICU</fullname><sitename>East</sitename><selected>1</selected></entity>"
                + "<entity><type>u</type><name>bob</name><fullname>Bob Smith</fullname><sitename>Main</sitename><selected>0</selected></entity>"
                + "</entitylist>"));
        CodeElementList cel = Entity.getContactElementList(ea);
        assertEquals(2, cel.size());
        for (int i = 0; i < 2; i++) {
            CodeElement ce = cel.elementAt(i);
            assertEquals(new String[] {"g-icu|ICU|g|East", "bob|Bob Smith|u|Main"}[i],
                    ce.getCode() + "|" + ce.getName() + "|" + ce.getType() + "|" + ce.getDescription());
        }
        // The selected code is g-icu, the only entity with selected set to 1.
        assertEquals("g-icu", cel.getSelectedCode());
    }

    @Test
    public void listsOfAnotherRootAreEmptyAndUnknownEntityFieldsAreSkipped() throws Exception {
        // A contact list read from an entitylist root gives an empty array.
        assertEquals(0, Contact.fromXMLList(Util.createParser("<entitylist></entitylist>")).length);
        // phone is not an entity field and is skipped. carol, with only a name, still becomes an
        // element.
        Entity[] ea = Entity.fromXMLList(Util.createParser("<entitylist><entitycount>2</entitycount>"
                + "<entity><name>bob</name><phone>5551</phone><type>u</type></entity>"
                + "<entity><name>carol</name></entity></entitylist>"));
        CodeElementList cel = Entity.getContactElementList(ea);
        assertEquals("bob|u", cel.elementAt(0).getCode() + "|" + cel.elementAt(0).getType());
        assertEquals("carol", cel.elementAt(1).getCode());
    }
}
