package com.fenlefen.message.generator;

/**
 * A namespace of a template node: its URI and prefix.
 */
class TemplateNodeNamespace {
    String uri;
    String prefix;
}
