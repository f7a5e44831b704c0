package com.obrovio.data.services.users;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UserContractTest {

    /**
     * Messages are addressed to the compound user; the messaging screen strips "client/contract/"
     * back off to find the user and shows the full name.
     */
    @Test
    public void compoundUserAndFullName() {
        UserContract user = new UserContract("Perez", "", "a@b.c", "user1", "Ana", 12, 34);
        assertEquals("12/34/user1", user.getCompoundUser());
        assertEquals("user1", user.getCompoundUser().replaceFirst("\\d*/\\d*/", ""));
        assertEquals("Ana Perez", user.getFullUserName());
        assertEquals("user2", new UserContract("", "", "", "user2", "", 1, 2).getFullUserName());
    }
}
