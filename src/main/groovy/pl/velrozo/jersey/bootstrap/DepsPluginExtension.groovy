/*
 * Groovy properties with defaults: three version strings and an sse switch.
 */
package pl.velrozo.jersey.bootstrap

class DepsPluginExtension {
    String slf4j = '1.7.22'
    String jersey = '2.25'
    boolean sse = true
    String args4j = '2.33'
}
