/*
 * Runs the plugin, as built in target/classes, in throw-away consumer projects with the real gradle
 * binary and the stubs/ init script that stands in for jcenter.
 */
package pl.velrozo.jersey.bootstrap

import groovy.io.FileType
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DepsPluginTest {

    /**
     * Script shared by three tests that turns sse off and blanks args4j, which the second test
     * shows removes both artifacts from the compile configuration.
     */
    static final String NO_SSE = "deps { sse = false; args4j = '' }\n"

    @Rule
    public TemporaryFolder dir = new TemporaryFolder()

    /**
     * Overwrites build.gradle on each call and starts gradle without waiting, with stderr merged
     * into out.txt, so callers read the log only after the process ends; the target/classes and
     * stubs paths resolve against the test's working directory, not the temporary project.
     */
    Process gradle(String script, String... tasks) {
        new File(dir.root, 'build.gradle').text = """
buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
apply plugin: 'pl.velrozo.jersey.bootstrap'
""" + script
        def command = ['gradle', '--no-daemon', '-q', '-I', new File('stubs/central.gradle').absolutePath]
        new ProcessBuilder(command + tasks.toList()).directory(dir.root).redirectErrorStream(true)
                .redirectOutput(new File(dir.root, 'out.txt')).start()
    }

    /**
     * Blocks until gradle exits and fails with the whole log as the assertion message on a
     * non-zero exit.
     */
    String output(String script, String... tasks) {
        int exit = gradle(script, tasks).waitFor()
        String out = new File(dir.root, 'out.txt').text
        assert exit == 0 : out
        out
    }

    @Test
    void addsDependenciesAtTheExtensionDefaults() {
        String out = output('task show { doLast { println "$deps.slf4j $deps.jersey $deps.sse $deps.args4j" } }',
                'show', 'dependencies', '--configuration', 'compile')
        // The show task prints the four extension values space-separated in this order, so this
        // matches the defaults.
        assert out.contains('1.7.22 2.25 true 2.33')
        // The leading dashes and trailing newline require a dependency report line that ends right
        // at this exact coordinate.
        ['org.glassfish.jersey.ext.cdi:jersey-weld2-se:2.25', 'org.glassfish.jersey.media:jersey-media-sse:2.25',
         'org.glassfish.jersey.containers:jersey-container-grizzly2-http:2.25', 'args4j:args4j:2.33',
         'org.glassfish.jersey.media:jersey-media-json-jackson:2.25', 'org.slf4j:slf4j-log4j12:1.7.22',
         'org.slf4j:jul-to-slf4j:1.7.22'].each { assert out.contains("--- $it\n") }
        assert !out.contains('FAILED')
    }

    @Test
    void dropsSseAndArgs4jWhenSwitchedOff() {
        String out = output(NO_SSE, 'dependencies', '--configuration', 'compile')
        assert out.contains('--- org.slf4j:jul-to-slf4j:1.7.22')
        assert !out.contains('jersey-media-sse') && !out.contains('args4j')
    }

    @Test
    void generateWritesTheTemplateThatCompiles() {
        output(NO_SSE, 'generate', 'compileJava')
        def template = new File('src/main/template')
        template.eachFileRecurse(FileType.FILES) {
            // Every file under src/main/template must reappear at the same relative path under the
            // project's src/main with identical text.
            assert new File(dir.root, 'src/main/' + template.toPath().relativize(it.toPath())).text == it.text
        }
    }

    @Test
    void runServesTheTemplateResource() {
        Process process = gradle(NO_SSE + """dependencies { compile 'javax.xml.bind:jaxb-api:2.3.1' }
run { jvmArgs '--add-opens', 'java.base/java.lang=ALL-UNNAMED' }""", 'generate', 'run')
        try {
            String json = null
            // Polls once a second for up to 120 tries, stopping early on a response or when gradle
            // exits; connection failures while the server starts are ignored.
            for (int i = 0; i < 120 && json == null && process.alive; i++) {
                sleep 1000
                try {
                    json = new URL('http://localhost:8080/hello').text
                } catch (IOException ignored) {
                }
            }
            assert json == '{"message":"Hello"}' : new File(dir.root, 'out.txt').text
        } finally {
            // Children go first because the served application runs under the gradle process, and
            // killing only gradle could leave port 8080 held.
            process.descendants().each { it.destroy() }
            process.destroy()
        }
    }
}
