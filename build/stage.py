#!/usr/bin/env python3
"""Build step (generate-sources), run by the pom from the project root.

Unzips each AAR that maven-dependency-plugin copied to target/aar-files/{main,all} into
   target/aars/<artifactId>-<version>/ (res/, R.txt, AndroidManifest.xml, classes.jar, ...), and puts its classes
   (classes.jar and libs/*.jar) into target/classes, or target/test-classes for test-only AARs. Same-named
   META-INF/*.kotlin_module files of several AARs are kept apart by renaming them per AAR.
"""
import io, os, shutil, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, 'target')
aar_files = os.path.join(target, 'aar-files')
aars_dir = os.path.join(target, 'aars')


def extract_classes(jar_bytes, dest, tag):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        for info in z.infolist():
            name = info.filename
            if info.is_dir() or name == 'META-INF/MANIFEST.MF' or name.endswith('module-info.class'):
                continue
            if name.startswith('META-INF/') and name.endswith('.kotlin_module'):
                name = name[:-len('.kotlin_module')] + '-' + tag + '.kotlin_module'
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(info))


def unpack_aars():
    main = set(os.listdir(os.path.join(aar_files, 'main'))) if os.path.isdir(os.path.join(aar_files, 'main')) else set()
    every = set(os.listdir(os.path.join(aar_files, 'all'))) if os.path.isdir(os.path.join(aar_files, 'all')) else set()
    for name in sorted(every | main):
        if not name.endswith('.aar'):
            continue
        tag = name[:-4]
        src = os.path.join(aar_files, 'main' if name in main else 'all', name)
        dest = os.path.join(aars_dir, tag)
        if not os.path.exists(os.path.join(dest, '.unpacked')):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(src) as z:
                z.extractall(dest)
            open(os.path.join(dest, '.unpacked'), 'w').close()
        classes = os.path.join(target, 'classes' if name in main else 'test-classes')
        stamp = os.path.join(classes, 'META-INF', 'aar-' + tag + '.extracted')
        if os.path.exists(stamp):
            continue
        jars = [os.path.join(dest, 'classes.jar')]
        libs = os.path.join(dest, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for i, jar in enumerate(j for j in jars if os.path.exists(j)):
            with open(jar, 'rb') as f:
                extract_classes(f.read(), classes, tag + ('' if i == 0 else '-' + str(i)))
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, 'w').close()


unpack_aars()
