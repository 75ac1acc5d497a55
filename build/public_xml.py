#!/usr/bin/env python3
# Writes values/public.xml giving every resource defined in the res dirs the id that the
# first commit's R.java holds for it, so that aapt builds the same R the code compiles against.
# usage: public_xml.py R.java out/public.xml resdir...
import os, re, sys
import xml.etree.ElementTree as ET

ids = {}
kind = None
for line in open(sys.argv[1]):
	m = re.match(r'\s*public static final class (\w+)', line)
	if m:
		kind = m.group(1)
	m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
	if m and kind != 'styleable':
		ids[(kind, m.group(1))] = m.group(2)

VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}
defined = set()
for res in sys.argv[3:]:
	for d in sorted(os.listdir(res)):
		kind = d.split('-')[0]
		for f in sorted(os.listdir(os.path.join(res, d))):
			path = os.path.join(res, d, f)
			if kind != 'values':
				defined.add((kind, f.split('.')[0]))
				continue
			for el in ET.parse(path).getroot():
				if el.tag == 'declare-styleable':
					for a in el.findall('attr'):
						if a.get('format') or len(a):
							defined.add(('attr', a.get('name')))
					continue
				t = el.get('type') if el.tag == 'item' else VALUE_TYPES.get(el.tag, el.tag)
				if el.get('name') and t != 'public':
					defined.add((t, el.get('name')))

out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for t, name in sorted(defined):
	key = (t, name.replace('.', '_'))
	if key in ids:
		out.append('\t<public type="%s" name="%s" id="%s"/>' % (t, name, ids[key]))
out.append('</resources>')
open(sys.argv[2], 'w').write('\n'.join(out) + '\n')
