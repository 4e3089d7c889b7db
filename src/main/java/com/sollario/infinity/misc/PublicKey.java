/*
 * Exposes one static string field, GOOGLE_PUBLIC_KEY, that holds a key as a single literal for
 * other classes to read.
 */
package com.sollario.infinity.misc;

public class PublicKey {
    public static String GOOGLE_PUBLIC_KEY= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9suna2xfkYZw5c1l26dINifFIzbKem5nzwAwgS6s3RixjECvsqCQq5ErsS+K3b0nsc63Sxfea0prZETibvwdEMQS3il3PnQLcWYTPExvSgKh5VavBe4qI2RZuODCIAJeCxptP7HpKG3wRGTl6wZktm/GpCwXQn0E6X8i01AKsngqD/wvuv1arL6SEbWz0U3sYGlZ3gadBby7LfJ7KLTWYIdrw6YYVa7fJdnHMQgz1N2JkDNs/pw9T9Xms0DZrSXi6Ol8q/cVZfClwEUx8YYAlnt4Iuakfdl6cKacKAer3byYQDSZBZQWZZyLRBU9PCStZLi7ZN0com4cT7lGlnodsQIDAQAB";
}
