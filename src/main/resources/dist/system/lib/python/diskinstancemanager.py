# The disk instance manager of the node manager (Java interface
# com.fenlefen.api.topology.model.DiskInstanceManagerType, made by JythonObjectFactory).
# It keeps the files of the groups and instances of this host under VDISTDIR/groups:
#   groups/certs/domaincert.pem, groups/certs/private/domainkey.pem   the domain CA
#   groups/<groupID>/conf/group.properties                           group name and passphrase
#   groups/<groupID>/conf/<archiveID>/                               deployment archives (extracted)
#   groups/<groupID>/<serviceID>/                                    an instance (its VINSTDIR):
#       conf/instance.properties   IDs, names, ports, scheme and passphrase of the instance
#       conf/esid.xml              the archive the instance runs (esid)
#       conf/esconnection.xml      its configuration URL, $%VINSTDIR/../conf/${esid}/configs.xml
#       conf/envSettings.props     env.MANAGEMENT.PORT and env.SERVICES.PORT
#       conf/certs.xml             its topology certificate, chain and key
#       conf/certs/                its key and certificate sign request
#       logs/, trace/
# The setters run before each operation, which works from the values set.

from java.io import File, FileInputStream, FileOutputStream, FileReader, StringReader, StringWriter, ByteArrayInputStream
from java.lang import String as JString, System
from java.math import BigInteger
from java.security import KeyFactory, KeyPairGenerator
from java.security.cert import CertificateFactory, X509Certificate
from java.security.spec import PKCS8EncodedKeySpec
from java.util import Base64, Date, Properties, TreeMap, UUID
from jarray import array

from org.apache.commons.io import FileUtils
from org.bouncycastle.asn1 import ASN1ObjectIdentifier
from org.bouncycastle.asn1.pkcs import PKCSObjectIdentifiers
from org.bouncycastle.asn1.x500 import X500Name
from org.bouncycastle.asn1.x509 import Extension, Extensions, ExtensionsGenerator, ExtendedKeyUsage, GeneralName, GeneralNames, KeyPurposeId
from org.bouncycastle.cert.jcajce import JcaX509CertificateConverter, JcaX509v3CertificateBuilder
from org.bouncycastle.jce.provider import BouncyCastleProvider
from org.bouncycastle.openssl import PEMEncryptedKeyPair, PEMKeyPair, PEMParser, PKCS8Generator
from org.bouncycastle.openssl.jcajce import JcaPEMKeyConverter, JcaPEMWriter, JcaPKCS8Generator, JceOpenSSLPKCS8DecryptorProviderBuilder, JceOpenSSLPKCS8EncryptorBuilder, JcePEMDecryptorProviderBuilder
from org.bouncycastle.operator.jcajce import JcaContentSignerBuilder
from org.bouncycastle.pkcs import PKCS10CertificationRequest, PKCS8EncryptedPrivateKeyInfo
from org.bouncycastle.pkcs.jcajce import JcaPKCS10CertificationRequestBuilder

from com.fenlefen.api.topology.model import DiskInstanceManagerType, TopologyCertificate
from com.fenlefen.archive import Format
from com.fenlefen.archive.manifest import ManifestCreator
from com.fenlefen.common import Config
from com.fenlefen.common.crypto import PasswordCipher
from com.fenlefen.security.cert import PersonalInfo
from com.fenlefen.trace import Trace

CERT_VALIDITY_DAYS = 3650
KEY_SIZE = 2048


def _groups():
    return File(Config.getVDir("VDISTDIR"), "groups")


def _readProps(f):
    p = Properties()
    if f.exists():
        s = FileInputStream(f)
        try:
            p.load(s)
        finally:
            s.close()
    return p


def _writeProps(f, p):
    f.getParentFile().mkdirs()
    s = FileOutputStream(f)
    try:
        p.store(s, None)
    finally:
        s.close()


def _setProps(f, values):
    p = _readProps(f)
    for k, v in values.items():
        if v is not None:
            p.setProperty(k, unicode(v))
    _writeProps(f, p)


def _writeText(f, text):
    f.getParentFile().mkdirs()
    FileUtils.writeStringToFile(f, text, "UTF-8")


def _pem(obj):
    w = StringWriter()
    pw = JcaPEMWriter(w)
    pw.writeObject(obj)
    pw.close()
    return w.toString()


def _readPem(reader):
    p = PEMParser(reader)
    try:
        return p.readObject()
    finally:
        p.close()


def _privateKey(obj, passphrase):
    # An RSA key in any of the PEM forms: plain or encrypted PKCS8, or a plain or encrypted key pair
    converter = JcaPEMKeyConverter()
    chars = JString(passphrase or "").toCharArray()
    if isinstance(obj, PKCS8EncryptedPrivateKeyInfo):
        return converter.getPrivateKey(obj.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build(chars)))
    if isinstance(obj, PEMEncryptedKeyPair):
        return converter.getKeyPair(obj.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build(chars))).getPrivate()
    if isinstance(obj, PEMKeyPair):
        return converter.getKeyPair(obj).getPrivate()
    return converter.getPrivateKey(obj)


def _certificate(pemText):
    return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(JString(pemText).getBytes("UTF-8")))


def _signatureAlgorithm(signAlg):
    # "sha1", "sha256", ... as the REST API takes it
    return (signAlg or "sha256").upper().replace("-", "") + "withRSA"


class DiskInstanceManager(DiskInstanceManagerType):

    def __init__(self):
        self._groupName = None
        self._serviceName = None
        self._groupID = None
        self._serviceID = None
        self._domainID = None
        self._servicesPort = 0
        self._managementPort = 0
        self._serviceScheme = None
        self._deploymentArchives = []
        self._instanceArchiveID = None
        self._passphrase = None
        self._keyPassphrase = None
        self._groupXmlContent = None
        self._gatewayCertificates = []
        self._isFirstGatewayInGroup = False
        self._initFirstGatewayWithYaml = False
        self._serviceNames = []

    # setters
    def setGroupName(self, v): self._groupName = v
    def setServiceName(self, v): self._serviceName = v
    def setGroupID(self, v): self._groupID = v
    def setServiceID(self, v): self._serviceID = v
    def setDomainID(self, v): self._domainID = v
    def setServicesPort(self, v): self._servicesPort = v
    def setManagementPort(self, v): self._managementPort = v
    def setServiceScheme(self, v): self._serviceScheme = v
    def setDeploymentArchives(self, v): self._deploymentArchives = list(v or [])
    def setInstanceArchiveID(self, v): self._instanceArchiveID = v
    def setPassphrase(self, v): self._passphrase = v
    def setKeyPassphrase(self, v): self._keyPassphrase = v
    def setGroupXmlContent(self, v): self._groupXmlContent = v
    def setGatewayCertificates(self, v): self._gatewayCertificates = list(v or [])
    def setIsFirstGatewayInGroup(self, v): self._isFirstGatewayInGroup = v
    def setInitFirstGatewayWithYaml(self, v): self._initFirstGatewayWithYaml = v
    def setServiceNames(self, v): self._serviceNames = list(v or [])

    def getInstanceArchiveID(self):
        return self._instanceArchiveID

    # layout
    def _groupDir(self):
        return File(_groups(), self._groupID)

    def _groupConf(self):
        return File(self._groupDir(), "conf")

    def _instDir(self):
        return File(self._groupDir(), self._serviceID)

    def getInstDir(self, vDir):
        return File(File(File(vDir, "groups"), self._groupID), self._serviceID).getPath()

    # groups
    def createGroup(self):
        conf = self._groupConf()
        conf.mkdirs()
        _setProps(File(conf, "group.properties"), {"groupID": self._groupID, "name": self._groupName})
        Trace.info("Created group '%s' [%s] on disk" % (self._groupName, self._groupID))

    def renameGroup(self, newName):
        _setProps(File(self._groupConf(), "group.properties"), {"groupID": self._groupID, "name": newName})
        self._groupName = newName

    def deleteGroup(self):
        d = self._groupDir()
        if d.exists():
            FileUtils.deleteDirectory(d)
        Trace.info("Deleted group '%s' [%s] and its instances %s from disk" % (self._groupName, self._groupID, self._serviceNames))

    def getGroupPassphrase(self, groupID):
        return _readProps(File(File(File(_groups(), groupID), "conf"), "group.properties")).getProperty("passphrase", "")

    def updateGroupPassphrase(self, oldPassphrase, newPassphrase):
        f = File(self._groupConf(), "group.properties")
        if (oldPassphrase or "") != _readProps(f).getProperty("passphrase", ""):
            raise ValueError("the old passphrase of group %s is not correct" % self._groupID)
        _setProps(f, {"passphrase": newPassphrase or ""})

    # instances
    def createInstance(self):
        inst = self._instDir()
        if File(inst, "conf/instance.properties").exists():
            raise ValueError("instance %s already exists in group %s" % (self._serviceID, self._groupID))
        if not File(self._groupConf(), "group.properties").exists():
            self.createGroup()
        for archive in self._deploymentArchives:
            if not File(self._groupConf(), archive.getId()).exists():
                archive.extractContentToDir(self._groupConf())
        if self._instanceArchiveID is None:
            self._instanceArchiveID = self._createFactoryArchive()
        conf = File(inst, "conf")
        for sub in ("conf", "logs", "trace"):
            File(inst, sub).mkdirs()
        _setProps(File(conf, "instance.properties"), {
            "groupID": self._groupID, "groupName": self._groupName, "serviceID": self._serviceID,
            "serviceName": self._serviceName, "domainID": self._domainID or "",
            "managementPort": self._managementPort, "servicesPort": self._servicesPort,
            "scheme": self._serviceScheme or "http", "passphrase": self._passphrase or ""})
        _writeText(File(conf, "esid.xml"), '<?xml version="1.0" encoding="UTF-8"?>\n<config>\n  <set property="esid" value="%s"/>\n</config>\n' % self._instanceArchiveID)
        _writeText(File(conf, "esconnection.xml"), '<?xml version="1.0" encoding="UTF-8"?>\n<config>\n  <URL url="federated:file:///$%VINSTDIR/../conf/${esid}/configs.xml"/>\n</config>\n')
        _setProps(File(conf, "envSettings.props"), {"env.MANAGEMENT.PORT": self._managementPort, "env.SERVICES.PORT": self._servicesPort})
        if self._gatewayCertificates:
            self._writeCertsXml()
        Trace.info("Created instance '%s' [%s] of group '%s' on disk, configuration %s" % (self._serviceName, self._serviceID, self._groupName, self._instanceArchiveID))

    def _createFactoryArchive(self):
        # The first instance of a group that has no deployment yet runs the shipped gateway
        # configuration, as a new deployment archive of the group.
        archiveID = UUID.randomUUID().toString()
        d = File(self._groupConf(), archiveID)
        FileUtils.copyDirectory(File(Config.getVDir("VDISTDIR"), "conf/es/gateway"), d)
        props = TreeMap()
        props.put("Id", archiveID)
        props.put("Name", "Factory configuration")
        props.put("Format", Format.FED.toString())
        props.put("Timestamp", str(System.currentTimeMillis()))
        f = File(d, "META-INF/MANIFEST.MF")
        f.getParentFile().mkdirs()
        out = FileOutputStream(f)
        try:
            ManifestCreator.createNewManifest(props).write(out)
        finally:
            out.close()
        return archiveID

    def renameInstance(self, newServiceName, groupName, isGateway):
        _setProps(File(self._instDir(), "conf/instance.properties"), {"serviceName": newServiceName, "groupName": groupName})
        self._serviceName = newServiceName
        self._groupName = groupName

    def changeManagementPort(self, managementPort, updateInstanceConfig):
        conf = File(self._instDir(), "conf")
        _setProps(File(conf, "instance.properties"), {"managementPort": managementPort})
        if updateInstanceConfig:
            _setProps(File(conf, "envSettings.props"), {"env.MANAGEMENT.PORT": managementPort})
        self._managementPort = managementPort

    def deleteInstance(self):
        inst = self._instDir()
        if inst.exists():
            FileUtils.deleteDirectory(inst)
        Trace.info("Deleted instance '%s' [%s] of group '%s' from disk" % (self._serviceName, self._serviceID, self._groupName))

    def updateServicePassphrase(self, oldPassphrase, newPassphrase):
        f = File(self._instDir(), "conf/instance.properties")
        if (oldPassphrase or "") != _readProps(f).getProperty("passphrase", ""):
            raise ValueError("the old passphrase of instance %s is not correct" % self._serviceID)
        _setProps(f, {"passphrase": newPassphrase or ""})
        certs = File(self._instDir(), "conf/certs.xml")
        if certs.exists():
            chain, key = self._readCertsXml(certs, oldPassphrase)
            self._writeCertsXmlFrom(certs, chain, key, newPassphrase)

    def updateNodeManagerPassphrase(self, passphrase):
        _setProps(File(File(Config.getVDir("VINSTDIR"), "conf"), "instance.properties"), {"passphrase": passphrase or ""})

    # certificates
    def _keyFile(self):
        return File(self._instDir(), "conf/certs/private/%s.key.pem" % self._serviceID)

    def createCSR(self, hostID, subjectAlternativeNames, signAlg, keyPassphrase):
        gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(KEY_SIZE)
        pair = gen.generateKeyPair()
        subject = X500Name("CN=%s,OU=%s" % (self._serviceID, self._groupID))
        builder = JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
        names = [GeneralName(GeneralName.dNSName, n) for n in (subjectAlternativeNames or [])]
        if names:
            ext = ExtensionsGenerator()
            ext.addExtension(Extension.subjectAlternativeName, False, GeneralNames(array(names, GeneralName)))
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, ext.generate())
        csr = builder.build(JcaContentSignerBuilder(_signatureAlgorithm(signAlg)).build(pair.getPrivate()))
        keyFile = self._keyFile()
        if keyPassphrase:
            enc = JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BouncyCastleProvider()).setPassword(JString(keyPassphrase).toCharArray()).build()
            _writeText(keyFile, _pem(JcaPKCS8Generator(pair.getPrivate(), enc)))
        else:
            _writeText(keyFile, _pem(pair.getPrivate()))
        csrFile = File(self._instDir(), "conf/certs/%s.csr" % self._serviceID)
        _writeText(csrFile, _pem(csr))
        Trace.info("Created key and certificate sign request for instance %s on host %s" % (self._serviceID, hostID))
        return csrFile.getPath()

    def signCSR(self, csrText, signAlg, domainPassphrase):
        certsDir = File(_groups(), "certs")
        caCert = _certificate(FileUtils.readFileToString(File(certsDir, "domaincert.pem"), "UTF-8"))
        reader = FileReader(File(certsDir, "private/domainkey.pem"))
        try:
            caKey = _privateKey(_readPem(reader), domainPassphrase)
        finally:
            reader.close()
        csr = _readPem(StringReader(csrText))
        if not isinstance(csr, PKCS10CertificationRequest):
            raise ValueError("not a certificate sign request")
        now = System.currentTimeMillis()
        builder = JcaX509v3CertificateBuilder(X500Name.getInstance(caCert.getSubjectX500Principal().getEncoded()),
                BigInteger.valueOf(now), Date(now - 60000), Date(now + CERT_VALIDITY_DAYS * 86400000L),
                csr.getSubject(), JcaPEMKeyConverter().getPublicKey(csr.getSubjectPublicKeyInfo()))
        usages = [KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth,
                  KeyPurposeId.getInstance(ASN1ObjectIdentifier(TopologyCertificate.GATEWAY_OID))]
        builder.addExtension(Extension.extendedKeyUsage, False, ExtendedKeyUsage(array(usages, KeyPurposeId)))
        for attr in csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest):
            sans = Extensions.getInstance(attr.getAttrValues().getObjectAt(0)).getExtension(Extension.subjectAlternativeName)
            if sans is not None:
                builder.addExtension(Extension.subjectAlternativeName, False, sans.getParsedValue())
        cert = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder(_signatureAlgorithm(signAlg)).build(caKey)))
        return array([_pem(cert), _pem(caCert)], JString)

    def _writeCertsXml(self):
        reader = FileReader(self._keyFile())
        try:
            key = _privateKey(_readPem(reader), self._keyPassphrase)
        finally:
            reader.close()
        chain = [_certificate(c) for c in self._gatewayCertificates]
        self._writeCertsXmlFrom(File(self._instDir(), "conf/certs.xml"), chain, key, self._passphrase)

    def _writeCertsXmlFrom(self, f, chain, key, passphrase):
        b64 = Base64.getEncoder()
        cipher = PasswordCipher(passphrase or "")
        lines = ['<?xml version="1.0" encoding="UTF-8"?>', '<certs>', '  <cert alias="%s">' % TopologyCertificate.CERT_ALIAS]
        for c in chain:
            lines.append('    <certificate>%s</certificate>' % b64.encodeToString(c.getEncoded()))
        lines.append('    <key>%s</key>' % b64.encodeToString(cipher.encrypt(key.getEncoded())))
        lines += ['  </cert>', '</certs>', '']
        _writeText(f, "\n".join(lines))

    def _readCertsXml(self, f, passphrase):
        from javax.xml.parsers import DocumentBuilderFactory
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f)
        b64 = Base64.getDecoder()
        certs = doc.getElementsByTagName("certificate")
        chain = [CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(b64.decode(certs.item(i).getTextContent().strip())))
                 for i in range(certs.getLength())]
        data = PasswordCipher(passphrase or "").decrypt(b64.decode(doc.getElementsByTagName("key").item(0).getTextContent().strip()))
        key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(data))
        return chain, key

    def loadTopologyCert(self, passphrase):
        f = File(File(Config.getVDir("VINSTDIR"), "conf"), "certs.xml")
        if not f.exists():
            return None
        chain, key = self._readCertsXml(f, passphrase)
        info = PersonalInfo()
        info.certificate = chain[0]
        info.privateKey = key
        info.chain = array(chain, X509Certificate)
        return info

