package com.zalsavan.context.entity;

/**
 * Kinds of entity an agent keeps track of; the names are persisted.
 */
public enum EntityType {
    PERSON,
    ORGANIZATION,
    LOCATION,
    PRODUCT,
    DOCUMENT,
    EVENT,
    CONCEPT,
    OTHER
}
