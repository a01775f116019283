/*
 * A Gradle plugin that applies the java plugin, writes main resources beside the compiled classes,
 * adds jcenter, sets Java 8 compatibility and registers a 'deps' extension. A 'generate' task
 * unpacks template.zip from the plugin's own classpath into src/main. A 'run' task starts Weld
 * SE's StartMain on the main runtime classpath. Jersey, SLF4J and optional SSE and args4j
 * dependencies are added by a listener just before resolution, so the versions and flags set in
 * the build script's deps block are read after the script has run.
 */
package pl.velrozo.jersey.bootstrap

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.DependencyResolutionListener
import org.gradle.api.artifacts.ResolvableDependencies
import org.gradle.api.tasks.JavaExec
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class DepsPlugin implements Plugin<Project> {

    def deps
    def logger
    Project project

    @Override
    void apply(Project pr) {
        project = pr
        logger = project.logger

        project.apply plugin: 'java'

        project.sourceSets {
            main {
                // Resources go beside the Java classes instead of Gradle's usual build/resources/main,
                // so that Weld SE finds META-INF/beans.xml in the same classpath entry as the beans.
                output.resourcesDir = java.outputDir
            }
        }

        project.repositories {
            jcenter()
        }

        project.sourceCompatibility = 1.8
        project.targetCompatibility = 1.8

        DepsPluginExtension extension = project.extensions.create('deps', DepsPluginExtension)

        project.task('generate') {
            doLast {

                // unpack the bundled project template into src/main
                def fin = DepsPlugin.classLoader.getResourceAsStream('template.zip')
                def zin = new ZipInputStream(fin)
                ZipEntry ze = null

                while( (ze = zin.nextEntry) != null ) {

                    // Entry names resolve under src/main, so an entry named java/App.java becomes
                    // src/main/java/App.java.
                    def file = new File(project.projectDir, "src/main/${ze.name}")

                    if(ze.isDirectory()) {
                        file.mkdirs()
                    } else {
                        // Parent directories come only from directory entries, so the archive must
                        // list a directory before the files inside it.
                        FileOutputStream fout = new FileOutputStream(file)
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so this loop copies exactly one file.
                        int c = zin.read()
                        while(c != -1) {
                            fout.write(c)
                            c = zin.read()
                        }
                        zin.closeEntry()

                        fout.close()
                    }
                }

                zin.close()

            }
        }

        project.task('run', type: JavaExec) {
            classpath = project.sourceSets.main.runtimeClasspath
            main = 'org.jboss.weld.environment.se.StartMain'
        }

        // This is the compile configuration's live dependency set, which the listener below adds
        // to.
        deps = project.configurations.getByName('compile').dependencies

        // adds the dependencies once, right before the first resolution
        project.gradle.addListener(new DependencyResolutionListener() {
            void beforeResolve(ResolvableDependencies resolvableDependencies) {
                def dependencyHandler = project.dependencies

                deps.add(dependencyHandler.create("org.glassfish.jersey.ext.cdi:jersey-weld2-se:${extension.jersey}"))
                deps.add(dependencyHandler.create("org.glassfish.jersey.containers:jersey-container-grizzly2-http:${extension.jersey}"))
                deps.add(dependencyHandler.create("org.glassfish.jersey.media:jersey-media-json-jackson:${extension.jersey}"))

                if(extension.sse) {
                    deps.add(dependencyHandler.create("org.glassfish.jersey.media:jersey-media-sse:${extension.jersey}"))
                }

                // The args4j value serves as both switch and version: a null or empty value is
                // false in Groovy and skips the dependency.
                if(extension.args4j) {
                    deps.add(dependencyHandler.create("args4j:args4j:${extension.args4j}"))
                }

                deps.add(dependencyHandler.create("org.slf4j:slf4j-log4j12:${extension.slf4j}"))
                deps.add(dependencyHandler.create("org.slf4j:jul-to-slf4j:${extension.slf4j}"))

                // Without removing the listener, each later resolution in the build would add
                // these dependencies again.
                project.gradle.removeListener(this)
            }

            void afterResolve(ResolvableDependencies resolvableDependencies) {
            }
        })
    }

}
