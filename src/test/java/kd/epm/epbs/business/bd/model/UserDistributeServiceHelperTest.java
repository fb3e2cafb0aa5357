/*
 * Checks the user-distribute helper's lookups between users and user groups, in both directions.
 * The fixture has two users and two groups: the first user belongs to sales and staff, the second
 * only to staff. It also checks name and number lookups for a user or group id, including an
 * unknown id.
 */
package kd.epm.epbs.business.bd.model;

import static kd.epm.epbs.business.model.ModelTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.epm.epbs.business.model.ModelTestData;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;

class UserDistributeServiceHelperTest {

    @Test
    void usersAndTheirGroupsAreFoundBothWays() {
        // The context user has the same id as the first user saved below, which matters for the
        // lookup that adds the current user's id.
        ModelTestData.context(66610001L);
        long ann = save("bos_user", "id", 66610001L, "number", "ann", "name", new LocaleString("Ann"), "phone", "555", "email", "a@x");
        long bob = save("bos_user", "id", 66610002L, "number", "bob", "name", new LocaleString("Bob"));
        long sales = save("bos_usergroup", "number", "sales", "name", new LocaleString("Sales"));
        long staff = save("bos_usergroup", "number", "staff", "name", new LocaleString("Staff"));
        save("bos_usergroupstaff", "user", ann, "usergroup", sales);
        save("bos_usergroupstaff", "user", ann, "usergroup", staff);
        save("bos_usergroupstaff", "user", bob, "usergroup", staff);

        assertEquals(Set.of(sales, staff), UserDistributeServiceHelper.queryAllGroupByUserId(ann));
        // With the context user being the first user, the result holds that user's two group ids
        // plus the user's own id.
        assertEquals(Set.of(sales, staff, ann), UserDistributeServiceHelper.queryGroupIdsWithUser2UserId());
        // Given group ids, the overload returns member user ids. Staff has both users.
        assertEquals(Set.of(ann, bob), UserDistributeServiceHelper.queryAllGroupByUserId(Set.of(staff)));
        // Each returned row carries number, name, phone and email, and only the first user is in
        // sales.
        assertEquals(List.of("ann Ann 555 a@x"), UserDistributeServiceHelper.queryAllUsersByGroupIds(List.of(sales)).stream()
                .map(r -> r.getString("number") + " " + r.getString("name") + " " + r.getString("phone") + " " + r.getString("email"))
                .collect(Collectors.toList()));
        assertEquals("Bob", UserDistributeServiceHelper.getUsernameByUserid(String.valueOf(bob)));
        assertEquals("Staff", UserDistributeServiceHelper.getUserOrUserGroup2Name(ModelUserTypeEnum.USERGROUP, staff));
        assertEquals("staff", UserDistributeServiceHelper.getUserOrUserGroup2Number(ModelUserTypeEnum.USERGROUP, staff));
        // An id with no user row gives an empty string rather than null.
        assertEquals("", UserDistributeServiceHelper.getUserOrUserGroup2Name(ModelUserTypeEnum.USER, 66610009L));
    }
}
