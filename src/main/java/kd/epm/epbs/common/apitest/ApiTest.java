package kd.epm.epbs.common.apitest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.epm.epbs.common.apitest.enums.ApiTestFeatureEnum;

/**
 * Marks a class whose public helpers form an API open to API tests.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiTest {
    /** Name of the API. */
    String value();

    /** Feature the API belongs to. */
    ApiTestFeatureEnum feature();
}
