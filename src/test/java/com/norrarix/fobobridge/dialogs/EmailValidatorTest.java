/*
 * Checks EmailValidator.isValidEmail against three addresses it must accept (a dotted local part
 * with a plus tag, a subdomain, a one-letter local part) and three it must refuse: nothing after
 * the at sign, a space, and nothing before it.
 */
package com.norrarix.fobobridge.dialogs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailValidatorTest {

    @Test
    public void acceptsAddressesAndRefusesMalformedOnes() {
        assertTrue(EmailValidator.isValidEmail("ann.lee+fob@mail.example.com"));
        assertTrue(EmailValidator.isValidEmail("ann@mail.example"));
        assertTrue(EmailValidator.isValidEmail("a@mail.com"));
        assertFalse(EmailValidator.isValidEmail("ann@"));
        assertFalse(EmailValidator.isValidEmail("ann lee@mail.com"));
        assertFalse(EmailValidator.isValidEmail("@mail.com"));
    }
}
