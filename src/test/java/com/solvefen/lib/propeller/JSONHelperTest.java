/*
 * Checks how JSON is turned into Bundles, maps and lists and back, how stored dynamic data falls
 * back to defaults, that storage refuses values JSON cannot hold, and the language and social
 * provider lookups. Robolectric supplies Bundle and a real application Context on the JVM. The two
 * storage tests write to the same application storage, and the language test switches the shared
 * LocalizedString instance and then restores it.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcelable;

import com.solvefen.lib.fuelsdk.fuelimpl.PrimitiveParcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The conversions and rules the SDK's stored data rests on. */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void nestedJsonBecomesBundlesAndMapsAndComesBack() throws Exception {
        // The input holds a nested object, an array mixing a string with an object, and an
        // explicit null, so each kind of value is converted at least once.
        JSONObject json = new JSONObject("{\"aps\":{\"badge\":3},\"ids\":[\"a\",{\"n\":1}],\"none\":null}");
        Bundle bundle = JSONHelper.toBundle(json);
        assertEquals(3, bundle.getBundle("aps").getInt("badge"));
        // Arrays come back as Parcelable lists, with strings wrapped in PrimitiveParcelable and
        // objects as Bundles.
        ArrayList<Parcelable> ids = bundle.getParcelableArrayList("ids");
        assertEquals("a", ((PrimitiveParcelable) ids.get(0)).value());
        assertEquals(1, ((Bundle) ids.get(1)).getInt("n"));
        // The round trip is checked by comparing serialized text, so element order and types must
        // survive both conversions.
        assertEquals(json.getJSONArray("ids").toString(), JSONHelper.toJSONObject(bundle).getJSONArray("ids").toString());

        Map<String, Object> map = JSONHelper.toMap(json);
        // A JSON null keeps its key in the map and maps to null, rather than being dropped.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        assertEquals(1, ((Map<?, ?>) ((List<?>) map.get("ids")).get(1)).get("n"));
        // With the flag set to true, the object inside the array comes back as a Bundle.
        assertTrue(JSONHelper.toList(json.getJSONArray("ids"), true).get(1) instanceof Bundle);
        // Text that is not JSON gives null instead of throwing.
        assertNull(JSONHelper.parseJSONObject("not json"));
    }

    @Test
    public void dynamicDataIsReadFromTheStoreElseTheDefault() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so the default of 300 is read.
        assertEquals(300L, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.value(context));
        Bundle stored = new Bundle();
        // The value is a quoted string here, but it still reads back as the long 45.
        stored.putString("CooldownSyncTournamentInfo", "{\"dataType\":\"integer\",\"dataValue\":\"45\"}");
        stored.putString("MaxCachedAnalyticsEvents", "{\"dataType\":\"integer\",\"dataValue\":10}");
        stored.putString("ColorLoadingScreen", "{\"dataType\":\"integer\",\"dataValue\":10}");
        PropellerSDKStorage.storeDynamicData(context, stored);
        assertEquals(45L, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.value(context));
        assertEquals(10, PropellerSDKDynamicData.MAX_CACHED_ANALYTICS_EVENTS.value(context));
        // A colour entry stored with type integer does not change the colour, which still reads
        // #000000.
        assertEquals("#000000", PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value(context));
    }

    @Test
    public void dataThatCannotBecomeJsonIsNotStored() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Bundle result = new Bundle();
        result.putString("matchID", "m1");
        assertTrue(PropellerSDKStorage.storeLastMatchResultData(context, result));
        Bundle notJson = new Bundle();
        // org.json rejects NaN as a number, so this Bundle cannot be written as JSON.
        notJson.putDouble("score", Double.NaN);
        assertFalse(PropellerSDKStorage.storeLastMatchResultData(context, notJson));
        // The failed store leaves the earlier result with matchID m1 in place.
        assertEquals("m1", PropellerSDKStorage.loadLastMatchResultData(context).getString("matchID"));
        assertFalse(PropellerSDKStorage.storeCachedAnalyticsEvents(context, new ArrayList<Object>(List.of(Map.of("ratio", Double.NaN)))));
    }

    @Test
    public void dialogAnswersAreInTheGamesLanguage() {
        LocalizedString strings = LocalizedString.sharedInstance();
        strings.setLanguage("es");
        assertEquals("No", strings.localString(LocalizedStringEnum.LSE_No));
        // The instance is shared, so the language is put back for any test that runs later.
        strings.setLanguage("en");
    }

    @Test
    public void providersAreFoundByTheirCapabilities() {
        PropellerSDKSocialProviderManager manager = new PropellerSDKSocialProviderManager();
        manager.add("facebook", new HashSet<>(Arrays.asList("login", "share")));
        // A provider added with a null name does not make its capability count, as the assertion
        // on invite shows.
        manager.add(null, new HashSet<>(Arrays.asList("invite")));
        assertTrue(manager.hasCapabilities("share"));
        assertTrue(!manager.hasCapabilities("invite"));
        // Only providers that hold every requested capability are returned, so asking for login
        // and invite matches none.
        assertEquals(new HashSet<>(Arrays.asList("facebook")), manager.getProviders(new String[] { "login", "share" }));
        assertTrue(manager.getProviders(new String[] { "login", "invite" }).isEmpty());
    }
}
