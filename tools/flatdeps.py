#!/usr/bin/env python3
"""Flatten an Android (AAR) dependency tree for Maven, Gradle-style (highest version wins).
Reads deps.txt lines "[test] group:artifact:version", walks the POMs (the central repository, cached in
~/.m2/repository), decides jar/aar from each POM's <packaging>, and rewrites pom.xml between
<!-- FLAT-BEGIN --> and <!-- FLAT-END --> with one <dependency> per artifact, each with a *:* exclusion."""
import os, re, sys, urllib.request, xml.etree.ElementTree as ET
from functools import cmp_to_key
def _central():
    """The central repository's address, as Maven's own super POM gives it."""
    import glob, shutil, zipfile
    home = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('mvn'))))
    jar = glob.glob(os.path.join(home, 'lib', 'maven-model-builder-*.jar'))[0]
    pom = zipfile.ZipFile(jar).read('org/apache/maven/model/pom-4.0.0.xml').decode()
    return re.search(r'<url>(\S+?)</url>', pom[pom.index('<repositories>'):]).group(1)
REPO = _central()
M2 = os.path.expanduser('~/.m2/repository')
SKIP = {('org.robolectric', 'android-all')}            # never put these on the path
SKIP_GROUPS = {'com.android.support'}                  # pre-AndroidX support library (pdfium-android's): clashes with androidx.core
def fetch(g, a, v, ext='pom'):
    rel = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    loc = os.path.join(M2, rel)
    if not os.path.exists(loc):
        try: data = urllib.request.urlopen(f'{REPO}/{rel}').read()
        except Exception: return None
        os.makedirs(os.path.dirname(loc), exist_ok=True); open(loc, 'wb').write(data)
    return open(loc, 'rb').read()
def strip(t):
    for e in t.iter():
        if '}' in e.tag: e.tag = e.tag.split('}', 1)[1]
    return t
def tx(e, p, d=None):
    x = e.find(p); return x.text.strip() if x is not None and x.text else d
POMS = {}
def pom(g, a, v):
    """-> (packaging, props, deps[(g,a,v,scope,optional)], mgmt{(g,a):v}, constraints[(g,a,v)])"""
    k = (g, a, v)
    if k in POMS: return POMS[k]
    raw = fetch(g, a, v)
    if raw is None: return None                  # not served: fine if a higher version wins
    r = strip(ET.fromstring(raw))
    props, mgmt, cons = {}, {}, []
    par = r.find('parent')
    if par is not None:
        _, pp, _, pm, _ = pom(tx(par, 'groupId'), tx(par, 'artifactId'), tx(par, 'version')) or sys.exit(f'no parent POM of {g}:{a}:{v}')
        props.update(pp); mgmt.update(pm)
    props.update({'project.version': v, 'pom.version': v, 'version': v, 'project.groupId': g, 'groupId': g})
    for e in (r.find('properties') or []): props[e.tag] = (e.text or '').strip()
    sub = lambda s: re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s) if s else s
    for d in r.findall('dependencyManagement/dependencies/dependency'):
        dg, da, dv = sub(tx(d, 'groupId')), sub(tx(d, 'artifactId')), sub(tx(d, 'version'))
        if tx(d, 'scope') == 'import':
            mgmt.update(pom(dg, da, ver(dv))[3])
        else:
            mgmt.setdefault((dg, da), dv)
            if dv and dg.startswith(('androidx.', 'com.google.')): cons.append((dg, da, ver(dv)))
    deps = []
    for d in r.findall('dependencies/dependency'):
        dg, da = sub(tx(d, 'groupId')), sub(tx(d, 'artifactId'))
        dv = sub(tx(d, 'version')) or mgmt.get((dg, da))
        deps.append((dg, da, ver(dv) if dv else None, tx(d, 'scope', 'compile'), tx(d, 'optional') == 'true'))
    POMS[k] = (tx(r, 'packaging', 'jar'), props, deps, mgmt, cons)
    return POMS[k]
def ver(v):   # "1.2", "[1.2]", "[1.2,1.2]", "[1.0,2.0)" -> lowest bound
    return v.strip('[]()').split(',')[0].strip() if v else v
def vcmp(a, b):
    ka, kb = [re.split(r'[.\-]', x) for x in (a, b)]
    for x, y in zip(ka, kb):
        if x == y: continue
        if x.isdigit() and y.isdigit(): return int(x) - int(y)
        return -1 if not x.isdigit() else 1          # 1.0-rc < 1.0.1
    return len(ka) - len(kb)
roots, pins = [], {}        # "pin g:a:v" forces a version wherever g:a appears
for line in open(sys.argv[1] if len(sys.argv) > 1 else 'deps.txt'):
    line = line.split('#')[0].split()
    if not line: continue
    g, a, v = line[-1].split(':')
    if line[0] == 'pin': pins[(g, a)] = v
    else: roots.append((line[0] == 'test', line[-1]))
def served_at_least(g, a, v):  # lowest version >= v that has a POM
    try: meta = urllib.request.urlopen(f"{REPO}/{g.replace('.', '/')}/{a}/maven-metadata.xml").read().decode()
    except Exception: return None
    vs = sorted((x for x in re.findall(r'<version>([^<]+)</version>', meta) if vcmp(x, v) >= 0), key=cmp_to_key(vcmp))
    stable = [x for x in vs if not re.search(r'alpha|beta|rc|dev', x, re.I)]
    return next((x for x in stable + vs if pom(g, a, x) is not None), None)
def walk():
    best = dict(pins)
    for _, c in roots:
        g, a, v = c.split(':'); best.setdefault((g, a), v)
    while True:                                   # fixpoint: walk with current best versions
        seen, test_only, changed = set(), {}, False
        todo = [((c.split(':')[0], c.split(':')[1]), t) for t, c in roots]
        while todo:
            ga, t = todo.pop()
            if ga in seen and (t or not test_only.get(ga)): continue
            seen.add(ga); test_only[ga] = t and test_only.get(ga, True)
            info = pom(*ga, best[ga])
            if info is None: continue
            for dg, da, dv, sc, opt in info[2]:
                if sc in ('test', 'provided', 'system') or opt or (dg, da) in SKIP or dg in SKIP_GROUPS: continue
                if dv is None: sys.exit(f'no version for {dg}:{da} in {ga}')
                if (dg, da) not in pins and ((dg, da) not in best or vcmp(dv, best[(dg, da)]) > 0):
                    best[(dg, da)] = dv; changed = True
                todo.append(((dg, da), t))
            for dg, da, dv in info[4]:            # androidx-style constraints: align siblings already in the graph
                if (dg, da) in best and (dg, da) not in pins and vcmp(dv, best[(dg, da)]) > 0:
                    best[(dg, da)] = dv; changed = True
        if not changed: return best, seen, test_only
while True:
    best, seen, test_only = walk()
    missing = [(g, a) for g, a in sorted(seen) if pom(g, a, best[(g, a)]) is None]
    if not missing: break
    for g, a in missing:
        alt = served_at_least(g, a, best[(g, a)])
        if alt is None: sys.exit(f'not served: {g}:{a}:{best[(g, a)]}')
        print(f'auto-pin {g}:{a}:{best[(g, a)]} -> {alt} (not served)'); pins[(g, a)] = alt
lines = []
for ga in sorted(seen):
    g, a = ga; v = best[ga]; pk = pom(g, a, v)[0]
    typ = 'aar' if pk == 'aar' else 'jar'
    if pk == 'pom': continue
    if typ == 'aar' and fetch(g, a, v, 'aar') is None: typ = 'jar'
    t = '<type>aar</type>' if typ == 'aar' else ''
    s = '<scope>test</scope>' if test_only[ga] else ''
    lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{s}'
                 f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
p = open('pom.xml').read()
p = re.sub(r'(<!-- FLAT-BEGIN -->\n).*?(\s*<!-- FLAT-END -->)', lambda m: m.group(1) + '\n'.join(lines) + m.group(2), p, flags=re.S)
open('pom.xml', 'w').write(p)
print(f'{len(lines)} dependencies written ({sum("aar" in l for l in lines)} aar)')
