package com.priraro.model.impl;

import javax.inject.Singleton;

/**
 * The registry of the schema providers the kernel finds.
 */
@Singleton
public class DefaultSchemaManager extends AbstractSchemaManager {
}
