/*
 * Parses one configuration with three states, two health plans and two relationship codes, then
 * checks each lookup for a hit and for a miss. It also checks what a configuration built with no
 * JSON returns.
 */
package com.taldavo.android.member.entities.installations;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InstallationConfigurationTest {

    /**
     * Puerto Rico is the only state marked false, so two of the three states are legal residences.
     */
    private static final String JSON = "{currencyCode:'EUR',"
            + "states:[{code:'MA',name:'Massachusetts',legalResidence:true},{code:'PR',name:'Puerto Rico',legalResidence:false},"
            + "{code:'NY',name:'New York',legalResidence:true}],"
            + "healthPlans:[{id:{persistentId:'hp1'},name:'Plan One'},{id:{persistentId:'hp2'},name:'Plan Two'}],"
            + "primarySubRelationships:[{warehouseValue:1},{warehouseValue:18}]}";

    @Test
    public void lookUpsFindTheConfiguredEntries() {
        InstallationConfiguration config = new Gson().fromJson(JSON, InstallationConfiguration.class);

        assertEquals(2, config.getLegalResidences().size());
        // The legal residences keep their source order, MA then NY, which puts NY at index 1.
        assertEquals("NY", config.getLegalResidences().get(1).getCode());
        assertEquals("Puerto Rico", config.getState("PR").getName());
        assertNull(config.getState("CA"));
        assertEquals("hp2", config.getHealthPlanById("hp2").getId().getPersistentId());
        assertNull(config.getHealthPlanById("hp3"));
        assertTrue(config.isValidRelationshipCode(18));
        // The relationship check tests membership in the list, not a range, so 2 fails although it
        // lies between 1 and 18.
        assertFalse(config.isValidRelationshipCode(2));

        InstallationConfiguration fresh = new InstallationConfiguration();
        // A configuration that was never parsed gives an empty list rather than null, and it
        // accepts no relationship code.
        assertTrue(fresh.getLegalResidences().isEmpty());
        assertFalse(fresh.isValidRelationshipCode(1));
    }
}
