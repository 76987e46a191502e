// Run by gmavenplus-plugin in generate-sources (bindings: project, log, ant).
// 1. explode each resolved AAR (any scope) into target/aars/, patch its res for aapt 1
// 2. put classes.jar (+ libs/*.jar) on the compile/test class paths: re-point the resolved
//    Artifact's file and give it an ArtifactHandler with addedToClasspath=true
// 3. aapt 1 once: app R.java (final ids) + resources apk (all res + merged assets) + R.txt;
//    then one R.java per library package from that library's R.txt, with the app's ids (as AGP)
// 4. com/android/tools/test_config.properties as a generated test resource (Robolectric)
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.model.Resource

final int RECIPE = 4   // bump to re-explode AARs after changing sanitize()
File base = project.basedir, target = new File(project.build.directory)
File manifest = new File(base, 'src/main/AndroidManifest.xml'), appRes = new File(base, 'src/main/res')
File appAssets = new File(base, 'src/main/assets'), genR = new File(target, 'generated-sources/r')
File resApk = new File(target, 'resources.ap_'), mergedAssets = new File(target, 'merged-assets')
File symbolsDir = new File(target, 'aapt-symbols'), testCfgDir = new File(target, 'generated-test-resources/android')
String aapt = project.properties['aapt.executable'] ?: 'aapt'
String frameworkRes = project.properties['android.framework.res']
if (!new File(frameworkRes).isFile()) fail("missing $frameworkRes: apt-get install aapt android-framework-res")
ant.project.buildListeners.findAll { it instanceof org.apache.tools.ant.DefaultLogger }
        .each { it.messageOutputLevel = org.apache.tools.ant.Project.MSG_WARN }   // quiet under mvn -q

// AAR res is written for aapt2; rewrite the aapt2-only constructs met so far (exploded copy only)
void sanitize(File res) {
    res.eachDir { d ->
        d.eachFileMatch(~/.*\.xml/) { f ->
            String s = f.getText('UTF-8'), o = s
            if (!d.name.startsWith('values')) {
                s = s.replace('"@id/', '"@+id/')        // forward references to ids declared later in the file
            } else {
                s = s.replaceAll(/<id(\s+name="[^"]*")\s*(\/>|>\s*<\/id>)/, '<item type="id"$1/>')   // <id name=".."/>
                s = s.replaceAll(/<attr\b[^>]*>/) { String t ->   // format= on android:attr inside declare-styleable
                    t.contains('name="android:') ? t.replaceAll(/\s+format="[^"]*"/, '') : t }
            }
            if (s != o) f.write(s, 'UTF-8')
        }
    }
}
Map parseRTxt(File f) {   // "int anim x 0x7f010000" | "int[] styleable X { 0x.., 0x.. }" | "int styleable X_y 0"
    def m = new LinkedHashMap()
    f.eachLine('UTF-8') { String l -> def p = l.trim().split(' ', 4)
        if (p.length == 4) m[p[1] + ' ' + p[2]] = [javaType: p[0], name: p[2], value: p[3]] }
    m
}
void fail(String msg) { throw new org.apache.maven.plugin.MojoExecutionException(msg) }

def handler = new DefaultArtifactHandler('aar')
handler.extension = 'aar'; handler.language = 'java'; handler.addedToClasspath = true
def pkgOf = { File f -> new groovy.xml.XmlSlurper(false, false).parse(f).@package.text() }
String appPkg = pkgOf(manifest)
def libs = [], extraJars = []
long newestInput = manifest.lastModified()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File aar = a.file, dir = new File(target, "aars/${a.groupId}/${a.artifactId}-${a.baseVersion}")
    File stamp = new File(dir, '.exploded')
    String stampText = "v$RECIPE|$aar.path|${aar.lastModified()}"
    if (!stamp.isFile() || stamp.text != stampText) {
        ant.delete(dir: dir, quiet: true)
        ant.unzip(src: aar, dest: dir)
        if (new File(dir, 'res').isDirectory()) sanitize(new File(dir, 'res'))
        stamp.text = stampText
    }
    newestInput = Math.max(newestInput, stamp.lastModified())
    File classes = new File(dir, 'classes.jar')
    if (!classes.isFile()) ant.jar(destfile: classes, whenmanifestonly: 'create')
    a.file = classes
    a.artifactHandler = handler
    (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }.each { j ->
        def x = new DefaultArtifact(a.groupId, a.artifactId + '__' + j.name[0..-5], a.baseVersion, a.scope, 'jar', null, handler)
        x.file = j
        extraJars << x
    }
    File res = new File(dir, 'res'), rtxt = new File(dir, 'R.txt'), assets = new File(dir, 'assets')
    boolean hasRes = res.isDirectory() && res.list().length > 0
    libs << [dir: dir, pkg: pkgOf(new File(dir, 'AndroidManifest.xml')), res: hasRes ? res : null,
             assets: assets.isDirectory() ? assets : null, needsR: hasRes || rtxt.length() > 0]
}
project.artifacts.addAll(extraJars)
log.info("android: ${libs.size()} AARs on the class path" + (extraJars ? " (+${extraJars.size()} libs/*.jar)" : ''))

// assets: libraries first, the app last (app wins); they go into the resources apk
ant.delete(dir: mergedAssets, quiet: true); mergedAssets.mkdirs()
libs.findAll { it.assets }.reverse().each { lib -> ant.copy(todir: mergedAssets, overwrite: true) { fileset(dir: lib.assets) } }
if (appAssets.isDirectory()) ant.copy(todir: mergedAssets, overwrite: true) { fileset(dir: appAssets) }

// aapt 1: the first -S wins, so the app's res first, then libraries in dependency order
def resDirs = (appRes.isDirectory() ? [appRes] : []) + libs.findAll { it.res }*.res
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path,
           '-I', frameworkRes, '-J', genR.path, '-F', resApk.path, '--output-text-symbols', symbolsDir.path]
resDirs.each { cmd += ['-S', it.path] }
if (mergedAssets.list().length > 0) cmd += ['-A', mergedAssets.path]
if (appRes.isDirectory()) appRes.eachFileRecurse { newestInput = Math.max(newestInput, it.lastModified()) }
File cmdStamp = new File(target, 'aapt.cmd')
if (resApk.isFile() && genR.isDirectory() && cmdStamp.isFile() && cmdStamp.text == cmd.join('\n') && resApk.lastModified() >= newestInput) {
    log.info('android: aapt outputs up to date')
} else {
    ant.delete(dir: genR, quiet: true); genR.mkdirs(); symbolsDir.mkdirs(); cmdStamp.delete()
    long t0 = System.currentTimeMillis()
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    String out = proc.inputStream.text
    if (proc.waitFor() != 0) fail("aapt failed:\n$out\ncommand: ${cmd.join(' ')}")
    def ids = parseRTxt(new File(symbolsDir, 'R.txt'))
    int missing = 0
    libs.findAll { it.needsR && it.pkg != appPkg }.groupBy { it.pkg }.each { pkg, group ->
        def names = new LinkedHashSet()
        group.each { File t = new File(it.dir, 'R.txt'); names.addAll(t.isFile() ? parseRTxt(t).keySet() : ids.keySet()) }
        def byType = new TreeMap()
        names.each { k -> def v = ids[k]; if (v == null) missing++ else byType.computeIfAbsent(k.split(' ')[0]) { [] } << v }
        File rJava = new File(genR, pkg.replace('.', '/') + '/R.java')
        rJava.parentFile.mkdirs()
        rJava.withWriter('UTF-8') { w ->
            w << "package ${pkg};\n\npublic final class R {\n  private R() {}\n"
            byType.each { type, fields ->
                w << "  public static final class ${type} {\n    private ${type}() {}\n"
                fields.each { f -> w << "    public static final ${f.javaType} ${f.name} = ${f.value};\n" }
                w << "  }\n"
            }
            w << "}\n"
        }
    }
    // e.g. symbols of an older appcompat that material/constraintlayout were built against
    if (missing) log.info("android: ${missing} library R.txt symbols absent from the merged resources (skipped)")
    cmdStamp.text = cmd.join('\n')
    log.info("android: aapt ${resDirs.size()} res dirs, R for ${libs.count { it.needsR }} AARs, ${System.currentTimeMillis() - t0} ms")
}
project.addCompileSourceRoot(genR.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)   // stand-ins for code no registry serves

// Robolectric 4.18.1 DefaultManifestFactory reads android_merged_manifest, android_resource_apk,
// android_custom_package (the two others are for older Robolectric versions / resource mode LEGACY)
File cfg = new File(testCfgDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.withWriter('UTF-8') { w ->
    def p = new Properties()
    p['android_merged_manifest'] = manifest.absolutePath
    p['android_resource_apk'] = resApk.absolutePath
    p['android_custom_package'] = appPkg
    p['android_merged_assets'] = mergedAssets.absolutePath
    p['android_merged_resources'] = appRes.absolutePath
    p.store(w, null)
}
def r = new Resource(); r.directory = testCfgDir.path
project.addTestResource(r)
