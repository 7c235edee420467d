/*
 * Tests the lists of GetCostCenters and of its subclasses GetOpenProjects and GetWorks, which
 * differ only in the table and condition they set. The lists are reached through reflection on the
 * private filter field and the getCostCenters method, because the regular request path stops at
 * the licence check. The rows inserted in start are what the assertions look for, and most checks
 * test for their own entries with contains rather than comparing the whole list.
 */
package ConnectionHandling;

import static ConnectionHandling.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ConnectionHandling.app.DBHandler;
import ConnectionHandling.app.GetCostCenters;
import ConnectionHandling.app.GetOpenProjects;
import ConnectionHandling.app.GetWorks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/** The lists behind GetCostCenters' licence check, which lctmp never passes: called directly. */
class CostCentersTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        if (DBHandler.datasource == null) { // the webapp's classes have a DataSource of their own
            // The test source is set only when DBHandler has none yet, so a DataSource already in
            // place is kept.
            DBHandler.datasource = new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/" + TestServer.DB + "?user=novachron&password=novachron");
        }
        // K7 and K8 differ in name so that a filter can pick one of them. P8 is inactive to
        // exercise the active=1 condition of GetOpenProjects.
        sql("insert into cost (code, name) values ('K7', 'Kosten Lager'), ('K8', 'Kosten Buero')",
                "insert into works (code, name) values ('W7', 'Werk Montage')",
                "insert into projects (code, name, active) values ('P7', 'Projekt Bau', 1), ('P8', 'Projekt Alt', 0)");
    }

    /** The list with the filter given, or (null) with the one that manageRequest left. */
    static String list(GetCostCenters servlet, String filter) throws Exception {
        if (filter != null) {
            // getDeclaredField is called on GetCostCenters, not on the subclass, because the field
            // is declared there. The same holds for the method lookup below.
            Field field = GetCostCenters.class.getDeclaredField("filter");
            field.setAccessible(true);
            field.set(servlet, filter);
        }
        Method method = GetCostCenters.class.getDeclaredMethod("getCostCenters");
        method.setAccessible(true);
        return (String) method.invoke(servlet);
    }

    @Test
    void costCentresOpenProjectsAndWorksComeFromTheirOwnTables() throws Exception {
        // Among the inserted rows "Lager" appears only in the K7 name, so the filtered cost list
        // is compared exactly.
        assertEquals("K7<#>Kosten Lager<CR>", list(new GetCostCenters(), "Lager"));
        String projects = list(new GetOpenProjects(), "");
        // P8 has active 0 and K7 lives in cost, so neither may appear among the open projects.
        assertTrue(projects.contains("P7<#>Projekt Bau<CR>") && !projects.contains("P8") && !projects.contains("K7"), projects);
        String works = list(new GetWorks(), "");
        assertTrue(works.contains("W7<#>Werk Montage<CR>"), works);
        assertFalse(works.contains("K7") || works.contains("P7"), works);
    }

    @Test
    void aRequestWithoutFilterListsAllAfterOneWithAFilter() throws Exception {
        GetCostCenters servlet = new GetCostCenters();
        Method manageRequest = GetCostCenters.class.getDeclaredMethod("manageRequest", String.class);
        manageRequest.setAccessible(true);
        // The first request leaves the filter at Lager. The second has no second field and must
        // reset it, otherwise K8 would be missing from the list read afterwards.
        manageRequest.invoke(servlet, "APP\tLager");
        manageRequest.invoke(servlet, "APP");
        // Passing null keeps the filter that manageRequest left behind instead of overriding it.
        String all = list(servlet, null);
        assertTrue(all.contains("K7<#>") && all.contains("K8<#>"), all);
    }
}
