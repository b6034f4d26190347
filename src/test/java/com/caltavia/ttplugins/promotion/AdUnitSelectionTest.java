/*
 * Checks which ad units and creative sets a PromotionPage selects when it loads, building each
 * page straight from JSON with no network use. A helper wraps the given units in a promotion page
 * with one campaign min/max rule and parses it, while a listener records each loaded or failed
 * call into a shared list. The tests then call loadPromotion and read the selected flags of units
 * and creative sets. The rules covered are priority order and the max count, skipping capped, own
 * and other-type units, creative-set priority switching by past impressions, and the fallback only
 * non-campaign pages get.
 */
package com.caltavia.ttplugins.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.TestGame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** The rules the promotion load rests on: which ad units and creative sets a page selects. */
@RunWith(RobolectricTestRunner.class)
public class AdUnitSelectionTest {

    /**
     * Holds "loaded" or "failed" for each listener call, in order, so a test can check both the
     * outcome and how many outcomes there were.
     */
    private final List<String> calls = new ArrayList<>();
    private TestGame game;

    /**
     * JUnit makes a new instance per test, so the game is built on first use, unless a test has
     * already set it up to write preferences before the page parses. The page is built from the
     * stand's own services and app info, and parsing must succeed or the test fails here.
     */
    private PromotionPage page(String type, int min, int max, JSONObject... units) throws Exception {
        if (game == null) {
            game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{},\"promotion\":{}}"));
        }
        PromotionPageImpl impl = (PromotionPageImpl) game.manager.getStand();
        PromotionPage page = new PromotionPage(impl.services, new AdUnitManager(impl.appInfo, impl.services), new PromotionPage.PromotionPageListener() {
            public void onClick(String location) {
            }

            public void onImpression(String link) {
            }

            public void onPromotionLoadFailed(String location) {
                calls.add("failed");
            }

            public void onPromotionLoaded(String location) {
                calls.add("loaded");
            }
        });
        JSONArray adUnits = new JSONArray();
        for (JSONObject unit : units) {
            adUnits.put(unit);
        }
        assertTrue(page.parsePromotionJson(new JSONObject().put("promotionPage", new JSONObject().put("type", type).put("skinUrl", "s.zip")
                .put("minMaxAdUnitToDownload", new JSONArray().put(new JSONObject().put("type", "campaign").put("min", min).put("max", max)))
                .put("adUnits", adUnits))));
        return page;
    }

    /** A unit whose creative sets (priority -> weight) are already on disk. */
    private static JSONObject unit(String id, int priority, String... creativeSets) throws Exception {
        JSONArray sets = new JSONArray();
        for (int i = 0; i < creativeSets.length; i++) {
            // Each set gets a loopback URL on port 9, its priorities map from the given JSON text
            // and one image named after the unit id and index, for example a0.png.
            sets.put(new JSONObject().put("compressedResources", "http://127.0.0.1:9/" + id + i + ".zip").put("existsOnDisk", true)
                    .put("priorities", new JSONObject(creativeSets[i])).put("resources", new JSONObject().put("image", id + i + ".png")));
        }
        return new JSONObject().put("adUnitId", id).put("type", "campaign").put("bundleId", "com.other." + id)
                .put("priority", priority).put("creativeSets", sets);
    }

    /**
     * Gathers the ids of the selected units; a sorted set makes the comparison independent of unit
     * order.
     */
    private static TreeSet<String> selected(PromotionPage page) {
        TreeSet<String> ids = new TreeSet<>();
        for (AdUnit unit : page.adUnits) {
            if (unit.selected) {
                ids.add(unit.adUnitId);
            }
        }
        return ids;
    }

    @Test
    public void unitsAreTakenByPriorityUpToTheMaxSkippingCappedOwnAndUnlimitedTypes() throws Exception {
        // Max 2: by priority b (1) then a (2) are taken, while capped (impression cap 0), own and
        // banner are skipped despite priority 1, and d (3) is left over.
        PromotionPage page = page("campaign", 1, 2,
                unit("a", 2, "{\"1\":1}"), unit("b", 1, "{\"1\":1}"), unit("capped", 1, "{\"1\":1}").put("maxImpressions", 0),
                unit("d", 3, "{\"1\":1}"), unit("own", 1, "{\"1\":1}"), unit("banner", 1, "{\"1\":1}").put("type", "banner"));
        // Rewritten after parsing so that this unit's bundle id is the game's own package.
        page.adUnits.stream().filter(u -> u.adUnitId.equals("own")).forEach(u -> u.bundleId = game.activity.getPackageName());
        page.loadPromotion("moreApps", false, null);
        assertEquals(new TreeSet<>(List.of("a", "b")), selected(page));
        assertTrue(calls.contains("loaded"));
        assertTrue(page.isReady());
    }

    @Test
    public void theCreativeSetPriorityMovesOnWithTheUnitsImpressions() throws Exception {
        // The game is made before page() so the stored impressions exist when the page loads;
        // page() then reuses this game.
        game = new TestGame().setup(new JSONObject("{\"additionalConfig\":{},\"promotion\":{}}"));
        // Preferences are keyed "adUnitGatheredData" plus the unit id, so only the unit "seen" has
        // 2 impressions.
        game.activity.getSharedPreferences("adUnitGatheredDataseen", 0).edit().putInt("impressions", 2).commit();
        // Both units have a priority-1 and a priority-2 set, and switchPriorities [2]: "seen",
        // with 2 impressions, must select its priority-2 set, while "fresh" keeps priority 1.
        PromotionPage page = page("campaign", 1, 2,
                unit("fresh", 1, "{\"1\":1}", "{\"2\":1}").put("switchPriorities", new JSONArray("[2]")),
                unit("seen", 1, "{\"1\":1}", "{\"2\":1}").put("switchPriorities", new JSONArray("[2]")));
        page.loadPromotion("moreApps", false, null);
        for (AdUnit unit : page.adUnits) {
            for (CreativeSet set : unit.creativeSets) {
                // Each set here has exactly one priority key, so the first key is that set's
                // priority.
                int priority = (Integer) set.priorities.keySet().iterator().next();
                assertEquals(unit.adUnitId + " " + priority, unit.adUnitId.equals("seen") ? priority == 2 : priority == 1, set.selected);
            }
        }
    }

    @Test
    public void onlyANonCampaignPageFallsBackToUnitsOutsideTheRules() throws Exception {
        // A crossPromo page with a unit whose click cap is already 0 still selects it and reports
        // loaded.
        PromotionPage other = page("crossPromo", 1, 1, unit("clicked", 1, "{\"1\":1}").put("maxClicks", 0));
        other.loadPromotion("moreApps", false, null);
        assertEquals(new TreeSet<>(List.of("clicked")), selected(other));
        assertEquals(List.of("loaded"), calls);

        calls.clear();
        // The same unit on a campaign page is not selected, so the load fails.
        PromotionPage campaign = page("campaign", 1, 1, unit("clicked", 1, "{\"1\":1}").put("maxClicks", 0));
        campaign.loadPromotion("moreApps", false, null);
        assertTrue(selected(campaign).isEmpty());
        assertEquals(List.of("failed"), calls);

        // JSON without a promotionPage object is rejected by the parser.
        assertFalse(campaign.parsePromotionJson(new JSONObject("{\"page\":{}}")));
    }
}
