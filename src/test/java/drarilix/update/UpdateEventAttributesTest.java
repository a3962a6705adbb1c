/*
 * Checks how UpdateEventAttributes turns sync events into report objects. In a fetch-package
 * event, a unit whose result cannot be converted is kept with UNKNOWN_ERROR, while a top-level
 * result or owner that cannot be converted becomes null. An update-status conversion keeps units
 * only up to the first unit whose status, or one of whose targets' status or result, cannot be
 * converted. Both tests convert through mAttributes, which is built with the tag "test".
 */
package drarilix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarilix.msync.EventFetchPackage;
import com.drarilix.msync.EventResultType;
import com.drarilix.msync.EventStatusType;
import com.drarilix.msync.EventUpdateStatus;
import com.drarilix.msync.UpdateOwnerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateEventAttributesTest {
    private final UpdateEventAttributes mAttributes = new UpdateEventAttributes("test");

    @Test
    public void fetchPackageUnitsKeepAResultEvenWhenItCannotBeConverted() {
        // The second unit's UNRECOGNIZED result must not drop that unit: it stays in the list, so
        // the expected size is 2.
        EventFetchPackage event = new EventFetchPackage(EventResultType.SUCCESS,
                UpdateOwnerType.USB, List.of(
                        new EventFetchPackage.Unit("HU", "1.0", "1.1", "Head unit",
                                EventResultType.SUCCESS),
                        new EventFetchPackage.Unit("AMP", "2.0", "2.1", "Amplifier",
                                EventResultType.UNRECOGNIZED)));
        UpdateEventAttributes.FetchPackageInfo info = mAttributes.getFetchPackageInfo(event);
        assertEquals(UpdateClient.ResultCode.SUCCESS, info.result);
        assertEquals(UpdateClient.UpdateOwner.USB, info.update_owner);
        assertEquals(2, info.getUnits().size());
        // The third Unit argument, "1.1", is the one read back as target_version.
        assertEquals("1.1", info.getUnits().get(0).target_version);
        assertEquals(UpdateClient.ResultCode.SUCCESS, info.getUnits().get(0).result);
        assertEquals(UpdateClient.ResultCode.UNKNOWN_ERROR, info.getUnits().get(1).result);

        // Both the top-level result and the owner are UNRECOGNIZED here, and each converts to null
        // rather than to an error code; the empty unit list is accepted.
        info = mAttributes.getFetchPackageInfo(new EventFetchPackage(
                EventResultType.UNRECOGNIZED, UpdateOwnerType.UNRECOGNIZED, List.of()));
        assertNull(info.result);
        assertNull(info.update_owner);
    }

    @Test
    public void updateStatusEndsAtTheFirstStatusOrResultThatCannotBeConverted() {
        // done converts fully: unit status UPDATING, and one target "boot" with FINISHED_UPDATE
        // and SUCCESS; it is reused in each later list.
        EventUpdateStatus.Unit done = new EventUpdateStatus.Unit("HU", EventStatusType.UPDATING,
                List.of(new EventUpdateStatus.Target("boot", EventStatusType.FINISHED_UPDATE,
                        EventResultType.SUCCESS)));
        // A ROLLED_BACK unit with no targets still converts, so both units come back.
        List<UpdateEventAttributes.UpdateStatusInfo> infos = mAttributes.getUpdateStatusInfo(
                new EventUpdateStatus(List.of(done, new EventUpdateStatus.Unit("AMP",
                        EventStatusType.ROLLED_BACK, List.of()))));
        assertEquals(2, infos.size());
        assertEquals(UpdateEventAttributes.ServiceEventStatus.UPDATING, infos.get(0).status);
        UpdateEventAttributes.UpdateStatusTarget target = infos.get(0).getTargets().get(0);
        assertEquals("boot", target.target_name);
        assertEquals(UpdateEventAttributes.ServiceEventStatus.FINISHED_UPDATE, target.status);
        assertEquals(UpdateEventAttributes.ServiceEventStatus.ROLLED_BACK, infos.get(1).status);

        // Each bad unit has exactly one unrecognized value: first the unit status, then a target's
        // status, then a target's result.
        for (EventUpdateStatus.Unit bad : List.of(
                new EventUpdateStatus.Unit("AMP", EventStatusType.UNRECOGNIZED, List.of()),
                new EventUpdateStatus.Unit("AMP", EventStatusType.UPDATING, List.of(
                        new EventUpdateStatus.Target("dsp", EventStatusType.UNRECOGNIZED,
                                EventResultType.SUCCESS))),
                new EventUpdateStatus.Unit("AMP", EventStatusType.UPDATING, List.of(
                        new EventUpdateStatus.Target("dsp", EventStatusType.UPDATING,
                                EventResultType.UNRECOGNIZED))))) {
            // Placing bad between two copies of done shows that conversion stops at bad rather
            // than skipping it: the trailing done is dropped, which leaves only the first HU
            // entry.
            infos = mAttributes.getUpdateStatusInfo(new EventUpdateStatus(List.of(done, bad, done)));
            assertEquals(1, infos.size());
            assertEquals("HU", infos.get(0).unit_name);
        }
    }
}
