package com.fenlefen.message.generator;

/**
 * An attribute of a template node: its name and value.
 */
class TemplateAttribute {
    String name;
    String value;
}
