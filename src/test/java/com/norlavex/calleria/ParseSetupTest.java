/*
 * Checks that Parse, as set up by the app's Application, reaches both the server and the local
 * datastore. One test saves a PackList and finds it again by name on the server. The other pins
 * one under StaticData.PACK_LIST and reads it back from that pin. Each test signs up its own user
 * first, and tearDown destroys Parse for the next test.
 */
package com.norlavex.calleria;

import com.calleria.packing.PackList;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The build, the manifest's server setting and the Parse server meet through Application. */
@RunWith(RobolectricTestRunner.class)
public class ParseSetupTest {

	@After
	public void tearDown() {
		TestSupport.resetParse();
	}

	@Test
	public void savesAndQueriesPackListOnServer() throws Exception {
		ParseUser user = TestSupport.signUpNewUser("setup");
		PackList list = new PackList();
		// Adding the user's objectId makes the name unique on a server that keeps data between
		// runs, so exactly one match is expected.
		list.setListName("Trip " + user.getObjectId());
		list.save();

		ParseQuery<PackList> query = ParseQuery.getQuery(PackList.class);
		query.whereEqualTo(PackList.LISTNAME, "Trip " + user.getObjectId());
		List<PackList> found = query.find();
		assertEquals(1, found.size());
		assertEquals(list.getObjectId(), found.get(0).getObjectId());
	}

	@Test
	public void pinsAndReadsBackFromLocalDatastore() throws Exception {
		TestSupport.signUpNewUser("pin");
		PackList list = new PackList();
		list.setListName("Local");
		// Pinning stores the list only in the local datastore; fromPin then reads that pin alone,
		// without the server.
		list.pin(StaticData.PACK_LIST);

		List<PackList> found = ParseQuery.getQuery(PackList.class).fromPin(StaticData.PACK_LIST).find();
		assertEquals(1, found.size());
		assertEquals("Local", found.get(0).getListName());
	}
}
